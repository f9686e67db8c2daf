/*
 * Mostrar action of the payroll CFDI dialog, which opens the selected XML through viewXml. It is
 * enabled only when exactly one row is selected in the table of the current tab, the vigentes
 * table on tab 0 and the cancelados table on tab 1, and never on any other tab. init registers
 * listeners on tab changes and on both tables' selection models so the state can follow them.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ToggleableActionA extends DefaultAction {

    final PayrollCfdiDialog dialog;

    ToggleableActionA(PayrollCfdiDialog cfdiManualPagoDialog) {
        this.dialog = cfdiManualPagoDialog;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Mostrar");
        putValue(Action.SHORT_DESCRIPTION, "Abrir el archivo XML seleccionado");

        dialog.getTabs().addChangeListener(new ChangeEnabledListener(this));
        dialog.getVigentesTable().getSelectionModel().addListSelectionListener(new ActionEnabler(this));
        dialog.getCanceladosTable().getSelectionModel().addListSelectionListener(new CanceladosTableListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (dialog.getTabs().getSelectedIndex() == 0) {
            return dialog.getVigentesTable().getSelectedRowCount() == 1;
        } else if (dialog.getTabs().getSelectedIndex() == 1) {
            return dialog.getCanceladosTable().getSelectedRowCount() == 1;
        } else {
            return false;
        }
    }

    @Override
    protected void doAction(ActionEvent source) {
        dialog.viewXml();
    }

}
