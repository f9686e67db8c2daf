/*
 * Supplies a Swing action whose doAction calls sendReport on its SalariosVigentesReport owner,
 * enabled only while the owner's controller reports isEditable.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EnviarCorreoListAction 
			extends DefaultAction implements Observer {
	final SalariosVigentesReport owner;
	
	EnviarCorreoListAction(final SalariosVigentesReport owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Sets the first enabled state before subscribing to the owner, so the action is correct
	 * before any notification; update then repeats the same controller check on each one.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Enviar");
		putValue(Action.SHORT_DESCRIPTION, "Enviar por Correo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
	}
	
	protected void doAction(final ActionEvent e) {
		owner.sendReport();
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
