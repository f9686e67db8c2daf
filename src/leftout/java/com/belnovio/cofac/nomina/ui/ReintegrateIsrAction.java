/*
 * Action that calls refundIsrFavor(true) on the annual payroll panel for the selected
 * calculations. It is enabled only when rows are selected and every selected calculation has a
 * non-zero ISR in favour. A listener on the table's selection model re-runs that check whenever
 * the selection changes.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;

final class ReintegrateIsrAction extends BaseAction {
    final AnnualPayrollPanel panel;

    ReintegrateIsrAction(AnnualPayrollPanel panel) {
        super(panel.getSecurity().getRootAction());
        this.panel = panel;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Reintegrar ISR a Favor en el Mismo Ejercicio");
        putValue(Action.SHORT_DESCRIPTION, "Realizar configuración para rintegrar ISR retenido en exceso al trabajador solo si no ha sido enterado al SAT");
        // Registered on the table's own selection model rather than on a view event, so every
        // change of selection re-evaluates checkEnabled.
        panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // With no table or no selection, the last line returns false without querying the selected
        // calculations.
        if (panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0) {
            List calculos = panel.getSelectedCalculos();

            for (Iterator it = calculos.iterator(); it.hasNext(); ) {
                CalculoAnualNominaDto calculo = (CalculoAnualNominaDto) it.next();
                // One zero value is enough to disable the action: for selected values 120.50, 0
                // and 40, the loop returns false at the second row.
                if (NumericUtils.eqZero(calculo.getIsrFavor())) {   //Si alguno de los cálculos no tiene ISR a favor:
                    return false;
                }
            }
            // Reached only when no selected calculation had a zero value; an empty list from
            // getSelectedCalculos also ends here with true.
            return true;
        }
        return false;
    }

    @Override
    protected void doAction(ActionEvent ev) {
        panel.refundIsrFavor(true);
    }
}
