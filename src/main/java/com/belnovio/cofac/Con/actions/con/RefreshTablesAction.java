/*
 * An action that reloads the owning panel's orders. Its enabled state depends on the panel's
 * moving state: it is set once at init and refreshed later by a property listener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Reloads orders so table occupancy reflects changes made at other terminals.
 */
final class RefreshTablesAction extends DefaultAction {
    final RestaurantSalesPanel owner;

    RefreshTablesAction(RestaurantSalesPanel owner) {
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        // The state is computed before the listener is registered, so it is already correct at
        // init even if the property never changes.
        this.setEnabled(checkEnabled());
        this.putValue(NAME, "Actualizar");
        this.putValue(SHORT_DESCRIPTION, "Actualizar la ocupación de mesas en caso de que haya otras terminales trabajando");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
        // Re-checked whenever the "MOVIENDO_MESA" property changes.
        owner.addListener("MOVIENDO_MESA", new EnabledPropertyListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The reload is delegated entirely to the owning panel; this action keeps no state of its
        // own.
        owner.recargarPedidos();
    }

    @Override
    protected boolean checkEnabled() {
        // Disabled while isMovingMesa() returns true.
        return !owner.isMovingMesa();
    }
}
