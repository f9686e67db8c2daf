/*
 * Action that asks the branch list panel to edit the selected branch, enabled exactly when one
 * table row is selected. It checks no edit permission and observes no panel notifications. Only
 * table selection changes, through a listener added in init, drive its state.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ModifyBranchAction extends DefaultAction {
    final BranchListPanel owner;

    ModifyBranchAction(BranchListPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.putValue(Action.NAME, "Modificar");
        this.putValue(Action.SHORT_DESCRIPTION, "Modificar sucursal seleccionada");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_edit.png"));
        this.owner.table.getSelectionModel().addListSelectionListener(new SelectionEnableListener4(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable it; e.g. two rows give a count of 2, which fails
        // the test.
        return this.owner.table.getSelectedRowCount()==1;
    }

    @Override
    protected void doAction(ActionEvent event) {
        this.owner.editBranch();
    }
}
