/*
 * Swing action for PaymentsPanel that shows the detail of cancelled sale movements: the list is
 * handed over at construction, init sets the enabled state, label, tooltip and icon, and each
 * trigger passes that same list to owner.showDetails.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Acción para mostrar el detalle de los movimientos cancelados
 */
final class DetalleAction2 extends DefaultAction {
    /**
     * La lista de movimientos cancelados
     */
    List<VentaMovimientoDto> movimientos;
    /**
     * Propietario
     */
    final PaymentsPanel owner;

    DetalleAction2(PaymentsPanel owner, List movimientos) {
        super(false);
        this.owner = owner;
        this.movimientos = movimientos;
        this.init();
    }

    public void init() {

        // Enabled only when at least one movement exists; this is evaluated once here, so later
        // changes to the list do not change the enabled state unless init runs again. A null list
        // throws at this point.
        setEnabled(movimientos.size() > 0);

        putValue(NAME, "Detalle");
        putValue(SHORT_DESCRIPTION, "Mostrar el detalle de los movimientos cancelados");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.showDetails(movimientos);
    }
}
