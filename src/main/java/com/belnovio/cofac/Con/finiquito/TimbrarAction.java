/*
 * Toolbar action that calls the indemnización view's stamping method and keeps its enabled flag in
 * step with the license and the table selection.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Stamping action for the indemnización receipt. It needs a license and at least one selected row.
 */
final class TimbrarAction extends LicensedAction implements Observer {
	final IndemnizacionView panel;

	TimbrarAction(IndemnizacionView panel1) {
		super(panel1.getLicensedContext().getLicense());
		this.panel = panel1;
	}

	@Override
	protected void initialize() {
		// Sets the starting state before any observer or listener is attached.
		this.setEnabled(this.isEnabledAfterAction());
		// Observer notifications and row selection events both recompute the enabled state.
		this.panel.registerObserver(this);
		this.putValue("Name", "Timbrar");
		this.putValue("ShortDescription", "Realizar el timbrado del recibo de indemnización");
		this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
		this.panel.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener9(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// The table is checked for null before its selection count is read, so the action stays
		// disabled instead of failing when the view has no table.
		return this.panel.getLicenseChecker().isLicensed() && this.panel.getTable() != null && this.panel.getTable().getSelectedRowCount() > 0;
	}

	@Override
	protected void perform(ActionEvent actionevent) {
		this.panel.timbrarIndemnizaciones();
	}

	@Override
	public void update(Observable observable, Object obj) {
		// The observable and its argument are ignored, so any notification just recomputes the
		// flag.
		this.setEnabled(this.isEnabledAfterAction());
	}
}
