/*
 * Action that deletes the selected partidas of the owning IngresoPanel through eliminarPartidas.
 * It is enabled while one or more rows of partidasTable are selected.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class RemoveItemAction extends DefaultAction {
    final IngresoPanel owner;

    protected RemoveItemAction(IngresoPanel owner) {
        this.owner = owner;
    }

    /**
     * Run after construction, once owner.partidasTable exists, because it reads the table's
     * selection and attaches a selection listener to it.
     */
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Quitar");
        putValue(SHORT_DESCRIPTION, "Eliminar la partida de la factura");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_delete.png"));
        owner.partidasTable.getSelectionModel().addListSelectionListener(new RemoveItemSelectionListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.eliminarPartidas();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.partidasTable.getSelectedRowCount() > 0;
    }
}
