/*
 * Toolbar action that adds a new account under the single account selected in the
 * AccountCatalogPanel tree, delegating to addAccount(true). It refreshes its enabled state when
 * the panel notifies observers and, through AccountTreeSelectionHandler, on each tree selection
 * change.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Action for adding sub accounts.
 * 
 */
final class AddSubAccountAction extends LicensedAction implements Observer {

	final AccountCatalogPanel owner;

	/**
	 * Constructor.
	 * 
	 * @param owner Account catalog panel.
	 */
	AddSubAccountAction(AccountCatalogPanel owner) {
		// owner must be set before super(), because super's argument and later overrides both read
		// it.
		this.owner = owner;
		super(owner.getLicenseManager().getLicense());
	}

	@Override
	protected void initialize() {
		// The initial state is set before any listener is attached, so the action is disabled
		// until exactly one node is selected.
		setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);

		putValue(NAME, "Agregar Subcuenta");
		putValue(SHORT_DESCRIPTION,
				"Agregar nueva cuenta contable como subcuenta de la seleccionada");
		putValue(SMALL_ICON, ResourceUtils
				.getImage("com/famfamfam/silk/application_form_add.png"));

		// Listener for controlling the action enabled property.
		owner.accountTree
				.addTreeSelectionListener(new AccountTreeSelectionHandler(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Requires permission and exactly one selected node. With no selection there is no parent
		// for the new account, and with two or more selected nodes the parent would be ambiguous,
		// so both cases disable the action.
		return owner.getPermissions().isAllowed()
				&& owner.accountTree.getSelectionCount() == 1;
	}

	@Override
	protected void perform(ActionEvent arg0) {
		// Passes true to the panel's shared addAccount entry point. The panel uses the current
		// tree selection.
		owner.addAccount(true);
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
