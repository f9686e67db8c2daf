/*
 * Finishes the current sale as a cash payment through the owner's payCash. The enabled state is
 * computed from the session only once, in initialize. This class has no observer or listener to
 * re-check it afterwards.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PayCashAction extends BaseAction {
    final RestaurantSales owner;

    PayCashAction(RestaurantSales aOwner) {
        super(aOwner.getController().getParentComponent());
        owner = aOwner;
    }

    @Override
    public void initialize() {
        setEnabled(isActionEnabled());
        putValue(Action.NAME, "<html>Pagar de<br/>Contado</html>");
        putValue(Action.SHORT_DESCRIPTION, "Terminar la venta e indicar la información de pago");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
    }

    @Override
    protected void performAction(ActionEvent e) {
        owner.payCash();
    }

    @Override
    protected boolean isActionEnabled() {
        return owner.getSession().isActive();
    }
}
