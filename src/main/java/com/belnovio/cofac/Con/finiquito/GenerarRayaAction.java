/*
 * Action that opens the raya report on the indemnification view through openReport. It is enabled
 * with an active session and at least one selected row. It checks this again on view notifications
 * and on row-selection changes.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerarRayaAction extends DefaultAction implements Observer {
    final IndemnizacionView controller;

    GenerarRayaAction(IndemnizacionView controller) {
        this.controller = controller;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());

        controller.registerObserver(this);

        putValue(Action.NAME, "Raya");
        putValue(Action.SHORT_DESCRIPTION, "Generar lista de raya");
        putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/application_split.png"));

        controller.addListener("TABLE_ROW_SELECTION", new EnabledSyncListener2(this));
    }

    protected boolean checkEnabled() {
        // Several selected rows still enable it, in contrast with the one-row rule of RayaAction
        // on the payroll panel.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() > 0);
    }

    @Override
    protected void doAction(ActionEvent e) {
        controller.openReport();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
