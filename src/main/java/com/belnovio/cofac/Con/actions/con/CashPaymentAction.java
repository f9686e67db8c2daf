/*
 * Wires a license-gated payment button to a RestaurantSalesPanel: enablement comes from
 * owner.hasCajaAbierta(), is set once in initialize and recomputed whenever the owner fires
 * CAJA_ASIGNADA or CAJA_ABIERTA, and triggering it hands the work to owner.cobrarVenta().
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Ends the sale and asks for payment. Enabled while the register's session is open, re-checked on
 * the register's events as PrecortesAction does.
 */
final class CashPaymentAction extends LicensedAction {
    final RestaurantSalesPanel owner;

    CashPaymentAction(RestaurantSalesPanel restaurantsalespanel) {
        super(restaurantsalespanel.getUpdateBase().getLicense());
        this.owner = restaurantsalespanel;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "<html>Pagar de<br/>Contado</html>");
        putValue(SHORT_DESCRIPTION, "Terminar la venta e indicar la información de pago");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
        // Either event can change whether a box is open, so both re-run the same check rather than
        // trusting the state set at initialize.
        owner.addListener("CAJA_ASIGNADA", event -> setEnabled(isEnabledAfterAction()));
        owner.addListener("CAJA_ABIERTA", event -> setEnabled(isEnabledAfterAction()));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.hasCajaAbierta();
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        owner.cobrarVenta();
    }
}
