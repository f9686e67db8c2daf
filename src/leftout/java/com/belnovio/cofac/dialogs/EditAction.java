/*
 * Action for editing a single quantity in CartaPorteQuantitiesDialog2. init sets its label,
 * tooltip and icon, starts it disabled, and hooks the owner's table selection so the action is
 * enabled only while exactly one row is selected. Triggering it calls editQuantity. Since init
 * reads owner.quantitiesTable, that table must already exist when the action is built.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EditAction extends DefaultAction {

    final CartaPorteQuantitiesDialog2 owner;

    EditAction(CartaPorteQuantitiesDialog2 view) {
        // owner is set before the superclass constructor runs, init() uses it
        owner = view;
        super();
    }

    public void init() {
        this.putValue(Action.NAME, "Modificar");
        this.putValue(Action.SHORT_DESCRIPTION, "Modificar la cantidad seleccionada");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        this.setEnabled(false);
        owner.quantitiesTable.getSelectionModel().addListSelectionListener(evt -> {
            // Adjusting events are skipped, so enablement is re-evaluated once per finished
            // selection change rather than on every intermediate drag step.
            if (!evt.getValueIsAdjusting()) {
                EditAction.this.setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.quantitiesTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent evt) {
        owner.editQuantity();
    }

} // EditAction
