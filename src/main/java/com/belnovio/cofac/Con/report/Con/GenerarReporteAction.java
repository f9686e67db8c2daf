/*
 * Supplies a Swing action whose doAction forwards the triggering ActionEvent to generateReport on
 * its BalanceReportPanel owner, enabled only while the owner's controller is editable.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerarReporteAction extends DefaultAction implements Observer {
	final BalanceReportPanel owner;
	GenerarReporteAction(final BalanceReportPanel owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Run once after construction; it fixes the initial enabled state, then subscribes to the
	 * owner so update re-checks editability on each notification.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Generar");
		putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));		
	}
	
	protected void doAction(final ActionEvent e) {
		owner.generateReport(e);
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
