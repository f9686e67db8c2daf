/*
 * Action tied to a ConfiguracionImssPanel. init computes the enabled state once, registers with
 * the panel's observers, and hands a RiskPremiumEnablerListener to the panel under rp_selected.
 * update recomputes the state on every notification, and doAction delegates to the panel's
 * addPrima.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Adds the risk premium of the next year to the registro patronal selected in the combo. It needs
 * edit permission and a selected registro, rechecked when the selection changes.
 */
final class AddRiskPremiumAction extends DefaultAction implements Observer {

    final ConfiguracionImssPanel owner;

    AddRiskPremiumAction(ConfiguracionImssPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar la prima de riesgo del siguiente año");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        owner.addListener("rp_selected", new RiskPremiumEnablerListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // With no registro selected the action stays disabled whatever the permission says.
        return owner.getPermissions().canEdit() && owner.getSelectedRegistro() != null;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.addPrima();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
