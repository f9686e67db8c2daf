/*
 * Acts on a PayrollSettingsPanel and, when fired, calls the owner's addIepsTax. The action is
 * enabled only when a company is selected and the owner reports its checkbox as selected. init
 * applies that state, registers the action as an Observer of the owner and attaches a
 * PropertyEnabledListener for the genera_cfdi property. update recomputes the state through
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
 * Acción asociada al panel {@link PayrollSettingsPanel} para crear todos
 * los periodos del año para la periodicidad seleccionada.
*/
final class CreateAllPeriodsAction extends DefaultAction implements Observer {
    final PayrollSettingsPanel owner;
    CreateAllPeriodsAction(PayrollSettingsPanel owner) {
        this.owner = owner;
    }
    @Override
    public void init() {
        super.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        super.putValue(Action.NAME, "Crear Todos");
        super.putValue(Action.SHORT_DESCRIPTION, "Crear todos los periodos del año para la periodicidad seleccionada");
        super.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_add.png"));
        // This is a second trigger alongside the observer, tied to the owner's genera_cfdi
        // property.
        this.owner.addListener("genera_cfdi", new PropertyEnabledListener(this));
    }
    @Override
    protected boolean checkEnabled() {
        // The check short-circuits: without a selected company, the owner's checkbox is never
        // consulted.
        return this.owner.getSession().isCompanySelected() && this.owner.isCheckBoxSelected();
    }
    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
    @Override
    protected void doAction(ActionEvent e) {
        this.owner.addIepsTax();
    }
}
