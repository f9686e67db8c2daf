/*
 * Action that opens the single selected partida of the owning IngresoPanel for editing through
 * editarPartida. It is enabled only while exactly one row of partidasTable is selected.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditItemAction extends DefaultAction {
    final IngresoPanel owner;

    protected EditItemAction(IngresoPanel owner) {
        this.owner = owner;
    }

    /**
     * Run after construction, once owner.partidasTable exists, because it reads the table's
     * selection and attaches a selection listener to it.
     */
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar la partida seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_edit.png"));
        owner.partidasTable.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.editarPartida();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.partidasTable.getSelectedRowCount() == 1;
    }
}
