/*
 * Action that removes an entry of the owner's umaTable through deleteUma; it is enabled only while
 * exactly one row is selected, and it checks again each time that selection settles.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DeleteValueAction extends DefaultAction {

    final UmiPanel owner;

    protected DeleteValueAction(UmiPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar el valor UMA seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        setEnabled(checkEnabled());
        owner.umaTable.getSelectionModel().addListSelectionListener(event -> {
            // Skips the intermediate events fired while the user is still dragging or extending
            // the selection, so enablement is recomputed once for each finished change.
            if(!event.getValueIsAdjusting()){
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // For example, two selected rows give a count of 2 and disable the action, and so does an
        // empty selection.
        return owner.umaTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.deleteUma();
    }
}
