/*
 * Action that asks the SAT access panel to copy the selected entry, enabled only when editing is
 * allowed and exactly one row of the access table is selected. It does not observe the panel;
 * instead, init attaches a SelectionStateHandler to the table's selection model.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CopyUserAction extends DefaultAction {
    final SatAccessPanel owner;

    CopyUserAction(SatAccessPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        this.setEnabled(this.checkEnabled());
        this.putValue(Action.NAME, "Copiar Usuario");
        this.putValue(Action.SHORT_DESCRIPTION, "Copiar Usuario");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_comment.png"));
        this.owner.accessTable.getSelectionModel().addListSelectionListener(new SelectionStateHandler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Both conditions must hold; with no row or with two or more rows selected, the action is
        // disabled even when editing is allowed.
        return owner.getAccessControl().canEdit() && owner.accessTable.getSelectedRowCount() == 1;
    }

    @Override
    public void doAction(ActionEvent ev) {
        owner.copySerie();
    }
}
