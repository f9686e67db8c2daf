/*
 * Action labelled "Mostrar" that opens the selected PDF through the dialog. It is enabled only
 * while exactly one row is selected in the table of the current tab. init registers listeners,
 * built from this action, on the tab pane and on both tables' selection models.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class EmployeeSelectionAction extends DefaultAction {

    EmployeeSelectionAction(final PayrollCfdiDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void init() {
        this.setEnabled(this.checkEnabled());
        this.putValue(NAME, "Mostrar");
        this.putValue(SHORT_DESCRIPTION, "Abrir el archivo PDF seleccionado");
        this.dialog.getTabs().addChangeListener(new EmployeeSelectionStateListener(this));
        this.dialog.getVigentesTable().getSelectionModel().addListSelectionListener(new EmployeeSelectionActionListener(this));
        this.dialog.getCanceladosTable().getSelectionModel().addListSelectionListener(new EmployeeSelectionEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Tab 0 maps to the active table and tab 1 to the cancelled one. Two selected rows, or any
        // other tab, disables the action.
        if (this.dialog.getTabs().getSelectedIndex() == 0) {
            return this.dialog.getVigentesTable().getSelectedRowCount() == 1;
        } else if (this.dialog.getTabs().getSelectedIndex() == 1) {
            return this.dialog.getCanceladosTable().getSelectedRowCount() == 1;
        }
        return false;
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.dialog.openPdf();
    }

    final PayrollCfdiDialog dialog;
}
