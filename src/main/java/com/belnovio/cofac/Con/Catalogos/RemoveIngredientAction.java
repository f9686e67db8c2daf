/*
 * Removes the selected rows from the owning ProductForm's kit table. init starts the action
 * disabled and re-checks it on each selection change once the selection stops adjusting. The
 * action is enabled while at least one row is selected, and running it calls removeKitRows.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RemoveIngredientAction extends DefaultAction {
    RemoveIngredientAction(ProductForm owner) {
        this.owner = owner;
    }

    public void init() {
        putValue("Name", "Quitar");
        putValue("ShortDescription", "Quitar el ingrediente seleccionado");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        setEnabled(false);
        owner.kitTable.getSelectionModel()
                .addListSelectionListener(event -> {
                    if (!event.getValueIsAdjusting()) {
                        setEnabled(checkEnabled());
                    }
                });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.kitTable.getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent e) {
        owner.removeKitRows();
    }

    final ProductForm owner;
}
