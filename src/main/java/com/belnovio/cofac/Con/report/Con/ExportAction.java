/*
 * Swing action that asks its PdvSalesReportPanel to export the sales report to Excel. init must
 * run first: it sets the enabled state, registers with the owner as observer, and sets the name,
 * tooltip and icon.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportAction extends DefaultAction implements Observer {

	final PdvSalesReportPanel owner;
	
	ExportAction(PdvSalesReportPanel owner) {
		this.owner = owner;
	}
	
	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Exportar");
		putValue(Action.SHORT_DESCRIPTION, "Exportar a excel el reporte de ventas");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.exportExcel();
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
