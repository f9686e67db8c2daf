/*
 * Offers the command that calls the panel's deleteFloor, enabled while the session is active and
 * the floor combo box has a selected item. Only "piso_selected" changes and observer notifications
 * recompute the state, since the condition does not look at the table selection.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class DeleteFloorAction extends LicensedAction implements Observer {

    final FloorTablesPanel panel;

    public DeleteFloorAction(final FloorTablesPanel panel) {
        super(panel.getUpdateBase().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        // Only the tooltip and icon are set here; no NAME text is assigned.
        putValue(SHORT_DESCRIPTION, "Eliminar piso");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        panel.addListener("piso_selected", new DeleteFloorListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return panel.getSession().isActive() && panel.floorCombo.getSelectedItem() != null;
    }

    @Override
    protected void perform(final ActionEvent e) {
        panel.deleteFloor();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
