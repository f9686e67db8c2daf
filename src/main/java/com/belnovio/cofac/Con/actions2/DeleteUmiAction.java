/*
 * Action that calls deleteUmi() on its UmiPanel and is enabled only while exactly one row of the
 * panel's umiTable is selected. init() sets the label, tooltip, icon and starting state, then adds
 * a listener that recomputes the state after each selection change settles.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción que elimina el valor UMI seleccionado.
 *
 */
public class DeleteUmiAction extends DefaultAction {

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable the delete.
        return owner.umiTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.deleteUmi();
    }

    final UmiPanel owner;

    protected void init() {
        this.putValue(Action.NAME, "Eliminar");
        this.putValue(SHORT_DESCRIPTION, "Eliminar el valor UMI seleccionado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        this.setEnabled(checkEnabled());
        owner.umiTable.getSelectionModel().addListSelectionListener(e -> {
            // Ignores the intermediate events fired while a selection is being dragged, and
            // recomputes only once it settles.
            if(!e.getValueIsAdjusting()) {
                DeleteUmiAction.this.setEnabled(checkEnabled());
            }
        });
    }

    protected DeleteUmiAction(UmiPanel lpt) {
        // el panel se asigna antes de que el constructor base invoque init()
        owner = lpt;
        super();
    }
}
