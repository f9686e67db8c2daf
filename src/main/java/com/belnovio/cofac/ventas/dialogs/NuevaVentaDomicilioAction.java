/*
 * Builds an action for a new home-delivery sale. init gives it its name, tooltip and car icon, and
 * running it calls selectExisting on the owning OrderSelectionDialog.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class NuevaVentaDomicilioAction extends DefaultAction {

    final OrderSelectionDialog owner;

    NuevaVentaDomicilioAction(OrderSelectionDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Nueva Venta 'Entrega a Domicilio'");
        putValue(SHORT_DESCRIPTION, "Agrega un nuevo pedido donde se llevará al domicilio del cliente");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/car_add.png"));
    }

    protected void doAction(ActionEvent e) {
        // The event is ignored and no argument is passed; what happens next depends entirely on
        // the dialog's selectExisting.
        owner.selectExisting();
    }
}
