/*
 * List selection listener that enables or disables a ReintegrarIsrAction according to its
 * canReintegrar result, acting only on the final event of a selection change and skipping the
 * adjusting ones.
 */
package com.belnovio.cofac.nomina.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionUpdateListener implements ListSelectionListener
{
    SelectionUpdateListener( ReintegrarIsrAction reintegrarIsrAction )
    {
        this.panel = reintegrarIsrAction;
    }


    @Override
    public void valueChanged( ListSelectionEvent e )
    {
        // don't mess if the user is still making a contiguous selection
        if ( !e.getValueIsAdjusting() )
        {
            panel.setEnabled( panel.canReintegrar() );
        }
    }


    final ReintegrarIsrAction panel;


}
