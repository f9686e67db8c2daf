/*
 * Export action for the current salaries report: triggering it asks the report to open its file.
 * It stays enabled only while the report's access control is available. Once init registers it as
 * an observer, it re-checks that state on every update.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

@SuppressWarnings("serial")
final class ExportDetailedExcelAction extends DefaultAction implements Observer{
	final SalariosVigentesReport owner;
	ExportDetailedExcelAction(final SalariosVigentesReport owner){
		super();
		this.owner=owner;
	}
	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Exportar");
		putValue(Action.SHORT_DESCRIPTION, "Exportar a Excel");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
	}
	protected void doAction(ActionEvent actionEvent) {
		owner.openReportFile();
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
