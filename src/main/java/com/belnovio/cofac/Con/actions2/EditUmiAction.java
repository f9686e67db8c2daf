/*
 * Action that calls editUmi() on its UmiPanel and is enabled only while exactly one row of
 * umiTable is selected. init() sets the label, tooltip, icon and starting state, then adds a
 * lambda listener that recomputes the state after each settled selection change.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción que modifica el valor UMI seleccionado.
 *
 */
public class EditUmiAction extends DefaultAction {

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable editing.
        return owner.umiTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editUmi();
    }

    final UmiPanel owner;

    protected void init() {
        this.putValue(Action.NAME, "Modificar");
        this.putValue(SHORT_DESCRIPTION, "Modificar el valor UMI seleccionado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        this.setEnabled(checkEnabled());
        owner.umiTable.getSelectionModel().addListSelectionListener(e -> {
            // Events fired while a selection is still adjusting are skipped.
            if(!e.getValueIsAdjusting()) {
                EditUmiAction.this.setEnabled(checkEnabled());
            }
        });
    }

    /**
     * owner is set before super(), so any overridden method run from the superclass constructor
     * already sees the panel.
     */
    protected EditUmiAction(UmiPanel lpt) {
        owner = lpt;
        super();
    }
}
