/*
 * Edit action for the quotation's line items: it is enabled only while exactly one row of
 * partidasTable is selected, and it calls CotizacionDialog.editarPartida.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Edit current selected concepto
 */
final class EditConceptoAction extends DefaultAction {

    final CotizacionDialog dialog;

    EditConceptoAction(CotizacionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Editar");
        putValue(SHORT_DESCRIPTION, "Editar el concepto seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));

        // Registered after the initial setEnabled, so the state set above covers the selection as
        // it stands before any change event arrives.
        dialog.partidasTable.getSelectionModel().addListSelectionListener(new ActionEnableListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.editarPartida();
    }

    @Override
    protected boolean checkEnabled() {
        return dialog.partidasTable.getSelectedRowCount() == 1;
    }
}
