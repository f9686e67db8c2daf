/*
 * Action that asks CustomerAging to generate the collection forecast report and passes the
 * triggering event along. init registers it as an observer of the owner, and each notification
 * re-checks its state. It is enabled only while the user session is editable.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("serial")
final class GenerarPronosticoAction extends DefaultAction
	implements Observer {
	
	final CustomerAging owner;

	GenerarPronosticoAction(CustomerAging owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(NAME, "Generar");
		putValue(SHORT_DESCRIPTION, "Generar reporte de de pron\u00f3stico de cobranza");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
		
	}

	protected void doAction(ActionEvent e) {
		owner.generateReport(e);
	}	
	
	@Override
	protected boolean checkEnabled() {
		return this.owner.getUserSession().isEditable();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
