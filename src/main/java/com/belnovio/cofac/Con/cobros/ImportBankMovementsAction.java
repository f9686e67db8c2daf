/*
 * Licensed action that asks the bank movement panel to import movements from an Excel file. It is
 * enabled only while the panel's session is active and ignores the table selection. initialize
 * registers it as the panel's observer, and each update call re-reads the session state.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ImportBankMovementsAction extends LicensedAction implements Observer {

	final BankMovementPanel owner;

	ImportBankMovementsAction(BankMovementPanel owner) {
		super(owner.getContext().getLicense());
		this.owner = owner;
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);
		putValue(NAME, "Importar");
		putValue(SHORT_DESCRIPTION, "Importar movimientos bancarios desde un archivo de excel");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
	}

	@Override
	protected void perform(ActionEvent e) {
		owner.importMovements();
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return owner.getSession().isActive();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
