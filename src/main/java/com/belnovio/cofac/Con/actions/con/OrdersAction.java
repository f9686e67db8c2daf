/*
 * Sends an order from the restaurant sales panel. It needs an assigned, open box and no table move
 * in progress. It watches "CAJA_ASIGNADA", "CAJA_ABIERTA" and "MOVIENDO_MESA" with one listener
 * each, matching the three inputs of its enabled check.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class OrdersAction extends LicensedAction {

    final RestaurantSalesPanel owner;

    OrdersAction(final RestaurantSalesPanel owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        // Computed once here; the three listeners registered below handle later changes to box
        // assignment, open state and table moving.
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "Pedidos");
        putValue(SHORT_DESCRIPTION, "Manipulación de pedidos");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/car_add.png"));
        owner.addListener("CAJA_ASIGNADA", new TableSlotStateListener(this));
        owner.addListener("CAJA_ABIERTA", new TablesEnablementListener(this));
        owner.addListener("MOVIENDO_MESA", new TableRowEnablementListener(this));
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.enviarPedido();
    }

    /**
     * Unlike entries, this allows pre-sale-only boxes. It needs an assigned, open box and
     * isMovingMesa() false.
     */
    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getCaja() != null
                && owner.hasCajaAbierta() && !owner.isMovingMesa();
    }

}
