/*
 * Swing action with a table-add icon and the tooltip "Agregar nueva cuenta"; firing it asks its
 * AccountSelectorPanel owner to open the account tree dialog.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class AddAccountAction extends DefaultAction {

	final AccountSelectorPanel owner;

	AddAccountAction(AccountSelectorPanel owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(SHORT_DESCRIPTION, "Agregar nueva cuenta");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	protected void doAction(ActionEvent e) {
		this.owner.showAccountTreeDialog();
	}
}
