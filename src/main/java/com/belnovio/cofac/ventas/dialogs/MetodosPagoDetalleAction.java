/*
 * Builds a "Detalle" action whose run asks its PaymentsPanel to show sales split by payment method
 * through showMetodosPagoDetail.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class MetodosPagoDetalleAction extends DefaultAction {
    MetodosPagoDetalleAction(PaymentsPanel owner) {
        this.owner = owner;
    }

    /**
     * init sets only the name, tooltip and icon and leaves the enabled state as it is.
     */
    public void init() {
        putValue(NAME, "Detalle");
        putValue(SHORT_DESCRIPTION, "Mostrar el listado de las ventas por sus diferentes métodos de pago");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.showMetodosPagoDetail();
    }

    final PaymentsPanel owner;
}
