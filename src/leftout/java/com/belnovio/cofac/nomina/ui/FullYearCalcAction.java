/*
 * Menu action that starts the annual payroll panel's full-year tax calculation, available whenever
 * the session is connected.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;

class FullYearCalcAction extends BaseAction
{
    FullYearCalcAction( AnnualPayrollPanel annualPayrollPanel )
    {
        this.panel = annualPayrollPanel;
        // The field is set before super(...) runs, so it is assigned before any superclass
        // constructor code.
        super( annualPayrollPanel.getContext().getParentWindow() );
    }


    @Override
    protected void init()
    {
        setEnabled( checkEnabled() );
        putValue( NAME, "Cálculo Completo (implica todas las nóminas del año calculadas)" );
        putValue( SHORT_DESCRIPTION, "Realizar cálculo anual de ISR tomando la tarifa anual completa" );
    }


    @Override
    protected boolean checkEnabled()
    {
        // No selection is needed; connection state alone decides, and no listener is registered
        // here to re-check it after init.
        return panel.getSession().isConnected();
    }


    @Override
    public void doAction( ActionEvent actionEvent )
    {
        panel.startCalculation();
    }


    final AnnualPayrollPanel panel;


}
