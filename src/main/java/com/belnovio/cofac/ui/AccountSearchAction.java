/*
 * The search button action bound to a ListComboBoxPanel. init sets its tooltip and icon and ties
 * its enabled state to the panel, and doAction opens the panel's dialog.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Opens the ListComboBoxPanel's selector dialog. It follows the panel's enabled state.
 */
class AccountSearchAction extends DefaultAction {

	final ListComboBoxPanel owner;

	AccountSearchAction(ListComboBoxPanel owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(SHORT_DESCRIPTION, "Buscar en el listado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/find.png"));
		// The listener follows later changes to the panel, and the setEnabled right after it
		// covers the state at init.
		owner.addPropertyChangeListener("enabled", new EnabledUpdateListener(this));
		setEnabled(checkEnabled());
	}

	@Override
	protected boolean checkEnabled() {
		return owner.isEnabled();
	}

	protected void doAction(ActionEvent e) {
		owner.showDialog();
	}
}
