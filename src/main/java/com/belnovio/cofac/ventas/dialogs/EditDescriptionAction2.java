/*
 * Action that starts the description editor of the invoice dialog for the selected line item. Its
 * enabled state follows the item table's selection. init registers a listener on the owner's
 * table, so that table must already exist when init is called.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditDescriptionAction2 extends DefaultAction {

    final NuevaFacturaDialog owner;

    protected EditDescriptionAction2(NuevaFacturaDialog owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Modificar Descripción");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la descripción de la partida seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_edit.png"));

        //Escuchar la seleccion en la lista para habilitar/deshabilitar la accion
        owner.partidasTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.editarDescripcion();
    }

    /**
     * Enabled only when exactly one row is selected. With no rows or several rows there is no
     * single item to edit, so the action stays disabled.
     */
    @Override
    protected boolean checkEnabled() {
        return owner.partidasTable.getSelectedRowCount() == 1;
    }
}
