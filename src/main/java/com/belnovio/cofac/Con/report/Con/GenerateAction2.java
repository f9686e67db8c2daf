/*
 * Swing action that runs generateReport on its BalanzaAcumuladaPanel, passing the event along.
 * init must run first: it sets the enabled state, registers as the owner's observer, and sets the
 * name, tooltip and icon. Each update re-enables it only while the session is connected.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerateAction2 extends DefaultAction implements Observer {

	final BalanzaAcumuladaPanel owner;
	
	GenerateAction2(BalanzaAcumuladaPanel owner) {
		this.owner = owner;
	}
	
	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Generar");
		putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.generateReport(e);
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isConnected();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
