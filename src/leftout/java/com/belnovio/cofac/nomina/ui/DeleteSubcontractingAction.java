/*
 * The delete button for the subcontracting panel. It takes its name, tooltip and icon from the
 * panel and is enabled only while permissions allow and rows are selected. When triggered, it
 * hands off to the panel's deleteRecords, which asks for confirmation and then removes the
 * selected records.
 */
package com.belnovio.cofac.nomina.ui;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

import com.belnovio.cofac.accountpicker.BaseAction;

final class DeleteSubcontractingAction extends BaseAction implements Observer {

    final SubcontractingPanel panel;

    DeleteSubcontractingAction(final SubcontractingPanel panel) {
        // set before super() so the panel is available to the overridden methods
        this.panel = panel;
        super(panel.getSecurity().getContext());
    }

    @Override
    protected void configure() {
        this.setEnabled(this.checkEnabled());
        panel.registerAction(this);
        this.putValue(Action.NAME, panel.getActionName());
        this.putValue(Action.SHORT_DESCRIPTION, panel.getShortDescription());
        this.putValue(Action.SMALL_ICON, panel.getIcon());
        // Recomputes enablement each time the panel fires its TABLE_ROW_SELECTION property, so the
        // button follows the row selection.
        panel.addPropertyListener("TABLE_ROW_SELECTION", new DeleteActionSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The table null check makes this return false instead of throwing when the panel has no
        // table yet.
        return (this.panel.getPermissions().isAllowed() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() > 0);
    }

    @Override
    protected void performAction(ActionEvent e) {
        this.panel.deleteRecords();
    }

    @Override
    public void update(Observable o, Object o1) {
        this.setEnabled(checkEnabled());
    }
}
