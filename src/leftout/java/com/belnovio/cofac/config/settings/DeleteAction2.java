/*
 * Action that deletes the branch selected in the owning BranchListPanel by calling its
 * deleteSelectedBranch. It is enabled only while exactly one table row is selected, and it
 * registers a listener on the table's selection model when it is initialised.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DeleteAction2 extends DefaultAction {
    final BranchListPanel owner;

    DeleteAction2(BranchListPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        // The enabled state is computed before the listener is added, so the action starts out
        // matching the current selection.
        setEnabled(checkEnabled());
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar sucursal seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_delete.png"));
        owner.branchTable.getSelectionModel().addListSelectionListener(new BranchSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // With zero rows or several rows selected the action is disabled, so deleteSelectedBranch
        // is only reached with a single selection.
        return owner.branchTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.deleteSelectedBranch();
    }
}
