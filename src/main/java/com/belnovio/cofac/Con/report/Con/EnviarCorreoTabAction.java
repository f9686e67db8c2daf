/*
 * Supplies a Swing action whose doAction calls sendRosterByEmail on its TabularPayrollReport
 * owner, enabled only while the owner's controller reports isEditable.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EnviarCorreoTabAction extends DefaultAction implements Observer {
	final TabularPayrollReport owner;
	EnviarCorreoTabAction(final TabularPayrollReport owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Must run once after construction; it fixes the initial enabled state, then registers with
	 * the owner so each notification makes update re-read the controller's editability.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Enviar");
		putValue(Action.SHORT_DESCRIPTION, "Enviar por Correo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
	}
	
	protected void doAction(final ActionEvent e) {
		owner.sendRosterByEmail();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getController().isEditable();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}	
}
