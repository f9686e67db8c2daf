/*
 * Offers the command that calls the panel's removeTable. It is enabled only while the session is
 * active, a floor is chosen, and the panel has a selected table. Two listeners, on "piso_selected"
 * and "mesa_selected", and observer notifications from the panel each recompute that same
 * condition.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class DeletePlaceAction extends LicensedAction implements Observer {

    final FloorTablesPanel panel;

    public DeletePlaceAction(final FloorTablesPanel panel) {
        super(panel.getUpdateBase().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(NAME, "Eliminar Lugar");
        putValue(SHORT_DESCRIPTION, "Eliminar el lugar seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/plugin_delete.png"));
        panel.addListener("piso_selected", new DeletePlaceFloorListener(this));
        panel.addListener("mesa_selected", new DeletePlaceTableListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Both a floor and a table must be selected; with a floor chosen but selectedTable null,
        // the command stays disabled.
        return panel.getSession().isActive() && panel.floorCombo.getSelectedItem() != null &&
               panel.selectedTable != null;
    }

    @Override
    protected void perform(final ActionEvent e) {
        panel.removeTable();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
