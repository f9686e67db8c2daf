/*
 * Drop-down action that groups the client and payment-method edit actions for the selected sale.
 * The same login and selection events as the other table actions enable it, plus a check that the
 * chosen sale is still in force.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EditSaleMenuAction extends ShowDropDownMenuAction implements Observer {
    final RemisionTicketReport owner;

    EditSaleMenuAction(RemisionTicketReport owner) {
        this.owner = owner;
        // Both sub-actions share this owner. The payment-method entry registers its own selection
        // listener, while the client entry has no enabled logic of its own.
        super(new Action[]{new ClientEditAction(owner), new PaymentMethodEditAction(owner)});
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        this.putValue(NAME, "Modificar");
        this.putValue(SHORT_DESCRIPTION, "Modificar información de la venta");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/pencil.png"));

        owner.addListener("TABLE_ROW_SELECTION", new EditSaleSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Requires exactly one selected row, and then only a "Vigente" sale enables the menu.
        // "Cancelada", "Pendiente" or a null status disable it.
        if (owner.getSessionState().isAuthenticated() &&
                owner.getTable()!=null &&
                owner.getTable().getSelectedRowCount() == 1) {
            VentaDto venta = owner.getSelectedDto();
            return "Vigente".equals(venta.getStatus());
        } else {
            return false;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

}
