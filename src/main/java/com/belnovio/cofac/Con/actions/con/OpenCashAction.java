/*
 * Restaurant-panel action that opens the cash box through abrirCaja. initialize computes the
 * starting enabled state and subscribes one listener to each of CAJA_ASIGNADA, CAJA_ABIERTA and
 * MOVIENDO_MESA, the panel events that can change the outcome of isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class OpenCashAction extends LicensedAction {
    final RestaurantSalesPanel owner;

    OpenCashAction(RestaurantSalesPanel restaurantsalespanel) {
        super(restaurantsalespanel.getUpdateBase().getLicense());
        this.owner = restaurantsalespanel;
    }

    @Override
    public void initialize() {
        // The flag is computed before the listeners are added because they only react to later
        // panel events.
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "Abrir Caja");
        putValue(SHORT_DESCRIPTION, "Abre la caja para venta");
        putValue(
                SMALL_ICON,
                ResourceUtils.getImage(
                        "org/freedesktop/tango/16x16/apps/utilities-terminal.png"));


        owner.addListener("CAJA_ASIGNADA", new ActionEnablementListener2(this));
        owner.addListener("CAJA_ABIERTA", new ActionEnablementListener3(this));
        owner.addListener("MOVIENDO_MESA", new OwnerPropertyListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Needs an assigned box that is not solo-preventa and not yet open, with
        // isMovingMesa() false. This mirrors PrecortesAction.
        return owner.getCaja()!=null && !owner.getCaja().isSoloPreventa() && !owner.hasCajaAbierta() && !owner.isMovingMesa();
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        owner.abrirCaja();
    }
}
