/*
 * Action that removes the selected line from a service-order form. It is enabled only while the
 * form's products table has a selected row.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DeleteItemAction extends DefaultAction {

    final OrdenServicioForm owner;

    DeleteItemAction(OrdenServicioForm owner) {
        this.owner = owner;
    }

    /**
     * Reads owner.productosTable, so it must run after the form has created that table. The
     * initial enabled state comes from the current selection.
     */
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "F4 - Quitar");
        putValue(SHORT_DESCRIPTION, "Eliminar el material de la orden de servicio");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.productosTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener2(this));
    }

    protected void doAction(ActionEvent e) {
        owner.eliminarLinea();
    }

    @Override
    protected boolean checkEnabled() {
        // True for one or more selected rows, false when nothing is selected.
        return owner.productosTable.getSelectedRowCount() > 0;
    }
}
