/*
 * Action that calls the sales panel's showDetailWindow to print sales by date. It is enabled only
 * while the panel's access control is available. init sets that state, the label and the printer
 * icon, and registers the action so each observer update re-evaluates it.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

@SuppressWarnings("serial")
final class PrintByDateAction extends DefaultAction implements Observer {
	final PdvSalesReportPanel owner;

	PrintByDateAction(final PdvSalesReportPanel owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		this.setEnabled(this.checkEnabled());
		this.owner.registerObserver(this);
		this.putValue(Action.NAME, "Imprimir por Fecha");
		this.putValue(Action.SHORT_DESCRIPTION, "Imprimir reporte de ventas por fechas");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
	}

	protected void doAction(final ActionEvent e) {
		this.owner.showDetailWindow();
	}

	@Override
	protected boolean checkEnabled() {
		return this.owner.getAccessControl().isAvailable();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
