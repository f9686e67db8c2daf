/*
 * Menu action that starts an account import from another company by calling the owning
 * AccountCatalogPanel's importFromOtherCompany method.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

/**
 * Action for importing accounts from another company.
 * 
 * 
 */
final class OtherCompanyImportAction extends LicensedAction {

	final AccountCatalogPanel owner;

	OtherCompanyImportAction(AccountCatalogPanel owner) {
		this.owner = owner;
		super(owner.getLicenseManager().getLicense());
	}

	@Override
	protected void initialize() {
		// Only the name and tooltip are set. No observer or listener is registered, so nothing in
		// this class ever changes the action's enabled state.
		putValue(NAME, "Otra Empresa");
		putValue(SHORT_DESCRIPTION,
		"Realizar importación utilizando como origen otra empresa en CoFac");
	}

	@Override
	protected void perform(ActionEvent e) {
		owner.importFromOtherCompany();
	}
}
