/*
 * Supplies a Swing action whose doAction forwards the triggering ActionEvent to runReport on its
 * GeneralLedgerPanel owner, enabled only while the owner's controller is editable.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerarReporteTabAction extends DefaultAction implements Observer {
	final GeneralLedgerPanel owner;
	GenerarReporteTabAction(final GeneralLedgerPanel owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Run once after construction; the enabled state is set before addObserver, and update
	 * re-evaluates it from the controller each time the owner notifies.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Generar");
		putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
	}
	
	protected void doAction(final ActionEvent e) {
		owner.runReport(e);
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
