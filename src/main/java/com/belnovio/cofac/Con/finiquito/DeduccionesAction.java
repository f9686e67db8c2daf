/*
 * Action that shows the deductions of the selected CFDIs through showDeducciones on the duplicates
 * panel. It is enabled only when licensed and when at least one row of pojoTable is selected, and
 * it re-checks this on observer updates from the panel.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeduccionesAction extends DefaultAction implements Observer
{
	final PayrollDuplicatesPanel panel;

	DeduccionesAction(PayrollDuplicatesPanel panel) {
		this.panel = panel;
	}

	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue("Name", "Deducciones");
		this.putValue("ShortDescription", "Mostrar las deducciones de los CFDIs seleccionados");
		this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_row_delete.png"));
		// init reads pojoTable, so the panel's table must exist before init is called. This
		// listener is attached to that table's row-selection changes.
		this.panel.pojoTable.getSelectionModel().addListSelectionListener(new EnabledOnSelectionListener3(this));
	}

	protected void doAction(ActionEvent actionevent) {
		this.panel.showDeducciones();
	}

	@Override
	protected boolean checkEnabled() {
		return this.panel.getLicenseChecker().isLicensed() && this.panel.pojoTable.getSelectedRowCount() > 0;
	}

	@Override
	public void update(Observable observable, Object obj) {
		this.setEnabled(this.checkEnabled());
	}
}
