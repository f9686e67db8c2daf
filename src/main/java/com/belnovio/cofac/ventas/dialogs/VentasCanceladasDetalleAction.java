/*
 * Builds a "Detalle" action that hands its PaymentsPanel and the list of cancelled sales to
 * PaymentsPanel.showCanceladasDetail. It is enabled only if the list is non-empty when init runs.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

final class VentasCanceladasDetalleAction extends DefaultAction {

    List<VentaDto> ventas;
    final PaymentsPanel owner;

    VentasCanceladasDetalleAction(PaymentsPanel owner, List ventas) {
        super(false);
        this.owner = owner;

        this.ventas = ventas;
        // init comes after ventas is assigned because setEnabled reads its size; a null list
        // throws NullPointerException.
        init();
    }

    public void init() {
        setEnabled(ventas.size() > 0);
        putValue(NAME, "Detalle");
        putValue(SHORT_DESCRIPTION, "Mostrar el detalle de las ventas canceladas");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    protected void doAction(ActionEvent e) {
        PaymentsPanel.showCanceladasDetail(owner, ventas);
    }
}
