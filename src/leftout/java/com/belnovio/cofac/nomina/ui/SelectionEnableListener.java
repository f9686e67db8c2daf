/*
 * List selection listener that refreshes the AddEmployeeToAnnualCalcAction's enabled flag from its
 * checkEnabled. Intermediate events while the selection is still adjusting are skipped, so the
 * check runs once per finished selection change.
 */
package com.belnovio.cofac.nomina.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener implements ListSelectionListener
{
    SelectionEnableListener( AddEmployeeToAnnualCalcAction addEmployeeToAnnualCalcAction )
    {
        owner = addEmployeeToAnnualCalcAction;
    }


    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        // don't mess if the user is still making a contiguous selection
        if ( !e.getValueIsAdjusting() )
        {
            owner.setEnabled( owner.checkEnabled() );
        }
    }


    final AddEmployeeToAnnualCalcAction owner;


}
