/*
 * Clears the DIOT result shown in a DiotReportPanel2. init sets its label, tooltip and icon and
 * registers it as an observer of the panel. It also adds an EnabledRefreshListener for the
 * "DiotGenerada" event, so both panel notifications and that event are wired to this action.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ClearResultAction extends DefaultAction implements Observer {
    final DiotReportPanel2 panel;
    ClearResultAction(DiotReportPanel2 panel) {
        this.panel = panel;
    }

    public void init(){
        this.setEnabled(checkEnabled());
        this.panel.registerObserver(this);
        this.putValue(Action.NAME,"Limpiar");
        this.putValue(Action.SHORT_DESCRIPTION,"Limpiar el resultado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-clear.png"));
        this.panel.addListener("DiotGenerada",new EnabledRefreshListener(this));
    }

    protected void doAction(ActionEvent e) {
        this.panel.reset();
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only when the controller is ready and at least one provider is loaded; with an
        // empty providers list the action stays disabled.
        return this.panel.getController().isReady() && this.panel.providers.size()>0;
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
