/*
 * Offers the Modificar action for an inventory entry dialog, enabled whenever its table has one or
 * more selected rows. Running it hands the change to the dialog's applySelection.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Define la acción para modificar la información seleccionada que ingresará al sistema.
 */
public class EditAction extends DefaultAction {
    final InventoryEntryDialog panel;

    protected EditAction(final InventoryEntryDialog panel) {
        super();
        this.panel = panel;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION,
            "Cambiar la información que ingresará al sistema");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/box.png"));
        // The initial state comes from the current selection right away. It is then recomputed
        // after each non-adjusting selection event, so intermediate drag events do not toggle it.
        setEnabled(checkEnabled());
        this.panel.table.getSelectionModel().addListSelectionListener(
            (e) -> {
                if (!e.getValueIsAdjusting()) {
                    setEnabled(checkEnabled());
                }
            });
    }

    @Override
    public boolean checkEnabled() {
        return (this.panel.table.getSelectedRowCount() > 0);
    }

    @Override
    protected void doAction(final ActionEvent evt) {
        panel.applySelection();
    }
}
