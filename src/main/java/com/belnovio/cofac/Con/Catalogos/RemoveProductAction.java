/*
 * Action that asks a SubproductoDialog to remove the selected rows of its options table, enabled
 * whenever at least one row is selected.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveProductAction extends DefaultAction {

    final SubproductoDialog owner;

    RemoveProductAction(SubproductoDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Quitar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar el producto seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));

        // Disabled until the table reports a settled selection; adjusting events are ignored, so
        // the state updates once per change.
        setEnabled(false);
        owner.optionsTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Unlike the package delete action, several selected rows are accepted.
        return owner.optionsTable.getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent event) {
        owner.removeSelectedOptions();
    }
}
