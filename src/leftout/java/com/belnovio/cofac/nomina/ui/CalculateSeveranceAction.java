/*
 * Toolbar action that asks a SeveranceView to add a severance calculation. It is enabled only
 * while the view's state is ready.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class CalculateSeveranceAction extends BaseAction implements Observer {
	
    final SeveranceView owner;
	
	CalculateSeveranceAction(SeveranceView owner) {
		super(owner.getContext().getWindow());
		this.owner = owner;
	}
	
	@Override
	protected void init() {
		// The initial enabled flag is computed before observer registration. After that, every
		// notification from the view reruns computeEnabled through update.
		this.setEnabled(this.computeEnabled());
		this.owner.registerObserver(this);
		this.putValue(Action.NAME, "Calcular Indemnizaci\u00f3n");
		this.putValue(Action.SHORT_DESCRIPTION, "Realiza el c\u00e1lculo de indemnizaci\u00f3n/separaci\u00f3n del empleado");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
	}

	@Override
	protected boolean computeEnabled() {
		return this.owner.getState().isReady();
	}

	@Override
	protected void doAction(ActionEvent e) {
		// Delegates entirely to the view. No table selection is needed, only the ready state
		// checked by computeEnabled.
		this.owner.addSeverance();
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.computeEnabled());
	}

	
}
