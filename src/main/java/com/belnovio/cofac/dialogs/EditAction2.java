/*
 * Modify action for the payment capture dialog: it is enabled only while exactly one row of
 * cobrosTable is selected, and running it calls CapturaCobrosDialog.modificarCobro.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class EditAction2 extends DefaultAction {

    final CapturaCobrosDialog dialog;

    EditAction2(CapturaCobrosDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modifica el cobro seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        // Sets the initial state from the current selection; the listener below is then given this
        // action so it can follow later selection changes.
        setEnabled(checkEnabled());

        dialog.cobrosTable.getSelectionModel().addListSelectionListener(new ButtonEnableListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return dialog.cobrosTable.getSelectedRowCount() == 1;
    }

    @Override
    public void doAction(ActionEvent e) {
        dialog.modificarCobro();
    }
}
