/*
 * Delegates to the ConfiguracionImssPanel owner's addRegistro when fired. The action is enabled
 * only while the owner's session has a company selected. init sets that state once and registers
 * the action as an Observer of the owner, and every later update call recomputes it through
 * checkEnabled.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción asociada al panel {@link ConfiguracionImssPanel}.
*/
final class AddEmployerRegistryAction extends DefaultAction implements Observer {
    final ConfiguracionImssPanel owner;
    AddEmployerRegistryAction(ConfiguracionImssPanel owner) {
        this.owner = owner;
    }
    @Override
    protected void init() {
        // The state is computed before registration, so it is correct from the start even if the
        // owner never sends a notification.
        super.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        super.putValue(Action.NAME, "Agregar");
        super.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo registro patronal");
        super.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_add.png"));
    }
    @Override
    protected boolean checkEnabled() {
        return this.owner.getSession().isCompanySelected();
    }
    @Override
    protected void doAction(ActionEvent e) {
        this.owner.addRegistro();
    }
    @Override
    public void update(Observable o, Object arg) {
        super.setEnabled(this.checkEnabled());
    }
}
