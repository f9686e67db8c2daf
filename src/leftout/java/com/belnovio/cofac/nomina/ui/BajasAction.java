/*
 * Toolbar action that asks the batch panel to generate the bajas (02) format. It is enabled only
 * while the panel's context is active, and that flag is recomputed each time the panel notifies
 * its observers.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class BajasAction extends DefaultAction implements Observer {
	final DispMagBatchPanel panel;
	BajasAction(DispMagBatchPanel parent) {
		this.panel = parent;
		super();
	}
    public void init() {
        // The enabled flag is set before the observer is registered, so the action shows the right
        // state before any notification arrives.
        setEnabled(checkEnabled());
        this.panel.registerObserver(this);
        putValue(Action.NAME, "Generar Bajas (02)");
        putValue(Action.SHORT_DESCRIPTION, "Generar formato de bajas (02)");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));
    }
    protected void doAction(ActionEvent event) {
        panel.generateBajas();
    }
    @Override
    protected boolean checkEnabled() {
        return panel.getContext().isActive();
    }
    @Override
    public void update(Observable obs, Object arg) {
        setEnabled(checkEnabled());
    }
}
