/*
 * Licensed delete action for the owning window's table. It is enabled only when permissions allow
 * it, the table exists and at least one row is selected. Two sources re-check that condition:
 * Observer notifications from the window, and a TableSelectionListener2 registered under
 * TABLE_ROW_SELECTION. The label, tooltip and icon come from the window.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class TableRowSelectionAction extends LicensedAction implements Observer {

    final FixedIncidenceWindow owner;

    TableRowSelectionAction(FixedIncidenceWindow owner) {
        // set first: the superclass constructor may already call back into this action
        this.owner = owner;
        super(owner.getContext().getLicense());
    }

    @Override
    protected void initialize() {
        // Runs before either listener is attached, so the first state is computed directly.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, owner.getDeleteText());
        putValue(Action.SHORT_DESCRIPTION, owner.getDeleteDescription());
        putValue(Action.SMALL_ICON, owner.getDeleteIcon());
        owner.registerListener("TABLE_ROW_SELECTION", new TableSelectionListener2(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The null check lets this run before the window has a table; the result is then false.
        // Example: permissions allowed with two selected rows gives true.
        return owner.getPermissions().isAllowed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.deleteSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

}
