/*
 * Action that asks MailAccountAccessDialog to add an allowed sending user, and is enabled only
 * while a suitable company is selected in the dialog's sendAllowedCompanies list.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddUserAction extends DefaultAction {

	final MailAccountAccessDialog dialog;

	AddUserAction(MailAccountAccessDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected void init() {
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar usuario permitido");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
		setEnabled(checkEnabled());
		dialog.sendAllowedCompanies.getSelectionModel().addListSelectionListener(new ActionEnabler(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Requires exactly one selected entry whose NamedObject id is above zero, so no selection,
		// two selections, or an entry with id 0 or below disable it. Every entry must be a
		// NamedObject or the cast fails.
		return dialog.sendAllowedCompanies.getSelectedIndices().length == 1 && ((NamedObject) dialog.sendAllowedCompanies.getSelectedValue()).getId() > 0;
	}

	@Override
	protected void doAction(ActionEvent evt) {
		dialog.addAllowedSendUser();
	}
}
