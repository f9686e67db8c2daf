/*
 * Action that asks its ProductForm to remove a package item, enabled only while exactly one row of
 * the form's package table is selected.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteSubproductAction extends DefaultAction {

    final ProductForm owner;

    DeleteSubproductAction(ProductForm owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar el subproducto seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));

        // Starts disabled and relies on the listener; adjusting events are skipped so the state is
        // recomputed once per finished selection change.
        setEnabled(false);
        owner.packageTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Two or more selected rows disable the action, just as no selection does.
        return owner.packageTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent event) {
        owner.removePackageItem();
    }
}
