/*
 * Opens a drop-down menu with two ISR export entries, deducible-only and all payments, both tied
 * to the same EgresosRealizadosPanel. init() takes the enabled state from the panel's access
 * control and registers the action as a panel observer. update() then reapplies that check
 * whenever the panel notifies.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class IsrAuditDropDownAction extends ShowDropDownMenuAction implements Observer {

    final EgresosRealizadosPanel controller;

    IsrAuditDropDownAction(EgresosRealizadosPanel controller) {
        // the superclass constructor calls init(), which needs the controller
        this.controller = controller;
        // Both menu entries are built before the superclass constructor runs, and they share this
        // panel as their controller.
        super(new Action[]{new ExportDeduciblesIsrAction(controller), new ExportAllIsrAction(controller)});
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.registerObserver(this);
        putValue(Action.NAME, "Revisi\u00f3n Contable-Fiscal ISR");
        putValue(Action.SHORT_DESCRIPTION, "Exporta a excel un reporte comparativo entre los egresos registrados y sus p\u00f3lizas de egreso");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-find.png"));
    }

    protected boolean checkEnabled() {
        // Only the access check decides this; the selected rows play no part.
        return controller.getAccessControl().isAllowed();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
