/*
 * Action that removes the selected quantities from CartaPorteQuantitiesDialog. init sets its
 * label, tooltip and delete icon, starts it disabled, and listens to the owner's table selection
 * so it is enabled whenever at least one row is selected. Triggering it calls deleteDistribution.
 * Because init reads owner.table, that table must exist when the action is constructed.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;

final class RemoveAction extends DefaultAction {

    final CartaPorteQuantitiesDialog owner;

    RemoveAction(CartaPorteQuantitiesDialog view) {
        // owner is set before the superclass constructor runs, init() uses it
        owner = view;
        super();
    }

    public void init() {
        this.putValue(Action.NAME, "Quitar");
        this.putValue(Action.SHORT_DESCRIPTION, "Quitar las cantidades seleccionadas");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        this.setEnabled(false);
        owner.table.getSelectionModel().addListSelectionListener((ListSelectionEvent evt) -> {
            if (!evt.getValueIsAdjusting()) {
                RemoveAction.this.setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.table.getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent evt) {
        owner.deleteDistribution();
    }

} // RemoveAction
