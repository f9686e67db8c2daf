package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Ends the sale and asks for payment. Enablement is set once in initialize; this class registers
 * no listener to re-check it.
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
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Reads the model's isCashOpen, not the panel's hasCajaAbierta used by PrecortesAction and
        // OpenCashAction.
        return owner.hasCajaAbierta();
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        owner.cobrarVenta();
    }
}
