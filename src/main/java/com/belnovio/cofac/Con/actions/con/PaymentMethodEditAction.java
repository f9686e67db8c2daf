/*
 * Drop-down entry that asks the owner to edit the payment method of the single selected sale. It
 * refreshes its own enabled state on row-selection events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class PaymentMethodEditAction extends DefaultAction {
    final RemisionTicketReport owner;

    PaymentMethodEditAction(RemisionTicketReport owner) {
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.putValue(NAME, "Método de Pago");
        this.putValue(SHORT_DESCRIPTION, "Modificar el método de pago de la venta");
        setEnabled(checkEnabled());
        owner.addListener("TABLE_ROW_SELECTION", new PaymentMethodSelectionListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editPaymentMethod();
    }

    @Override
    protected boolean checkEnabled() {
        // Requires one selected row in an authenticated session. A sale whose payment method is
        // "Varios" stays disabled, while any other value, including null, enables the entry.
        if (owner.getSessionState().isAuthenticated() && owner.getTable()!=null && owner.getTable().getSelectedRowCount() == 1) {
            VentaDto venta = owner.getSelectedDto();
            return !"Varios".equals(venta.getMetodoPago());
        }
        return false;
    }
}
