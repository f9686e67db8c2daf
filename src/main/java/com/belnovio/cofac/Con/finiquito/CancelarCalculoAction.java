/*
 * Action that asks the payroll panel to cancel the selected calculation through cancelarCalculo.
 * Its enabled state is worked out once at initialization and again through the listener added for
 * TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

final class CancelarCalculoAction extends LicensedAction
{
	final PayrollCalculationPanel t;

	CancelarCalculoAction(PayrollCalculationPanel t) {
		super(t.getLicensedContext().getLicense());
		this.t = t;
	}

	@Override
	protected void initialize() {
		this.putValue("Name", "Cancelar Cálculo");
		this.putValue("ShortDescription", "Cancelar y eliminar el cálculo de nómina seleccionado (incluidos CFDI's si ya fué timbrado)");
		this.putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));
		this.setEnabled(this.isEnabledAfterAction());
		this.t.addListener("TABLE_ROW_SELECTION", new PanelEnabledListener(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Needs a license and exactly one selected row. With no table, or with 0 or 2 selected
		// rows, the action is disabled.
		return this.t.getLicenseChecker().isLicensed() && this.t.getTable() != null && this.t.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void perform(ActionEvent actionevent) {
		this.t.cancelarCalculo();
	}
}
