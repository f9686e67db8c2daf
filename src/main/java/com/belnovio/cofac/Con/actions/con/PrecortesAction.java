/*
 * Restaurant-panel action that calls realizarPrecorte. initialize sets the starting flag and
 * attaches one listener to each of the three panel events that feed isEnabledAfterAction:
 * CAJA_ASIGNADA, CAJA_ABIERTA and MOVIENDO_MESA.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Precortes action for the restaurant panel. It is enabled only while an assigned cash box that is
 * not solo-preventa is open and isMovingMesa() is false.
 */
final class PrecortesAction extends LicensedAction {
    final RestaurantSalesPanel owner;

    PrecortesAction(RestaurantSalesPanel owner) {
        super(owner.getUpdateBase().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "Precortes");
        putValue(SHORT_DESCRIPTION, "Muestra el listado de precortes del turno");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/appointment-new.png"));

        owner.addListener("CAJA_ASIGNADA", new TableEnablementListener(this));
        // PrecortesEnabledListener reruns isEnabledAfterAction on each CAJA_ABIERTA event and
        // applies the result.
        owner.addListener("CAJA_ABIERTA", new PrecortesEnabledListener(this));
        owner.addListener("MOVIENDO_MESA", new ViewEnablementListener2(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // getCaja() is null-checked first so that isSoloPreventa is never called without a box.
        // For example, an assigned, open box that is not solo-preventa still yields false while
        // isMovingMesa() is true.
        return owner.getCaja() != null && !owner.getCaja().isSoloPreventa() && owner.hasCajaAbierta() && !owner.isMovingMesa();
    }

    @Override
    protected void perform(ActionEvent ev) {
        owner.realizarPrecorte();
    }
}
