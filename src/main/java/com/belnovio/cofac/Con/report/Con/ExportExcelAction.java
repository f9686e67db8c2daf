/*
 * Excel export action for the tabular payroll report, which opens the report's generated file when
 * triggered. Its enabled state mirrors the report's access control: init sets it once, and update
 * recomputes it each time the report notifies its observers.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

@SuppressWarnings("serial")
final class ExportExcelAction extends DefaultAction implements Observer{
	final TabularPayrollReport owner;
	ExportExcelAction(final TabularPayrollReport owner){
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
		owner.openGeneratedFile();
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
