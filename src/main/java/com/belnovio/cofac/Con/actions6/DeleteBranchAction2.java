/*
 * Delete button for BranchListPanel that calls deleteBranch, which asks for confirmation first.
 * Its enabled state follows the branch table's selection through a SelectionEnableListener3
 * attached in init.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DeleteBranchAction2 extends DefaultAction {

    final BranchListPanel owner;

    DeleteBranchAction2(final BranchListPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar sucursal seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_delete.png"));
        owner.table.getSelectionModel().addListSelectionListener(new SelectionEnableListener3(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Unlike the other actions here, it checks no controller permission; only exactly one
        // selected row counts.
        return owner.table.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.deleteBranch();
    }

}
