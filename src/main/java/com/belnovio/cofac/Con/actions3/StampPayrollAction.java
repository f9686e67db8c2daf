/*
 * Licensed action that starts stamping the selected payroll receipts through the host panel.
 * initialize sets the first state, joins the panel's observers and adds a StampSelectionListener
 * to the table. After that, both panel notifications and selection changes re-run
 * isEnabledAfterAction, which needs edit rights and at least one selected row.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class StampPayrollAction extends LicensedAction implements Observer {
	final PayrollImportPanel host;

	StampPayrollAction(PayrollImportPanel pt) {
		this.host = pt;
		// The license is read from the panel's license holder during construction, and the host
		// field is assigned first so it is set while the superclass constructor runs.
		super(pt.getLicenseHolder().getLicense());
	}

	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		host.registerObserver(this);
		putValue(NAME, "Timbrar");
		putValue(SHORT_DESCRIPTION, "Realizar el timbrado de los recibos de nómina");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));

		host.getTable().getSelectionModel().addListSelectionListener(new StampSelectionListener(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return host.getAccessControl().canEdit() && host.getTable().getSelectedRowCount() > 0;
	}

	@Override
	protected void perform(ActionEvent e) {
		host.startStamping();

	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());

	}

}
