/*
 * Opens the retention details on a ResicoPfAnnualPanel. init sets the label, tooltip and table
 * icon and the starting enabled state, then registers the action as an observer of the panel. Each
 * later panel notification re-reads the controller's readiness, so the action is enabled only
 * while the controller is ready.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RetencionDetailsAction extends DefaultAction implements Observer {
    final ResicoPfAnnualPanel panel;

    RetencionDetailsAction(ResicoPfAnnualPanel panel) {
        this.panel = panel;
    }

    public void init() {
        this.setEnabled(checkEnabled());
        this.panel.registerObserver(this);
        this.putValue(Action.NAME, "Detalles");
        this.putValue(Action.SHORT_DESCRIPTION, "Ver detalles de las retenciones");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
    }

    protected void doAction(ActionEvent e) {
        this.panel.showRetentionDetails();
    }

    @Override
    protected boolean checkEnabled() {
        return this.panel.getController().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
