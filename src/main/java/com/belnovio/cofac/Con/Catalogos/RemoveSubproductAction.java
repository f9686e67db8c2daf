/*
 * Action that asks a ProductForm to remove its selected group rows, enabled while one or more rows
 * of the form's group table are selected.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveSubproductAction extends DefaultAction {

    final ProductForm owner;

    RemoveSubproductAction(ProductForm owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Quitar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar el producto seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));

        // Starts disabled; the listener re-evaluates checkEnabled only after a selection change
        // has settled and skips adjusting events.
        setEnabled(false);
        owner.groupTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.groupTable.getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent event) {
        owner.removeGroupRows();
    }
}
