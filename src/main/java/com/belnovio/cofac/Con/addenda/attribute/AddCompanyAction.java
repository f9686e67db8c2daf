/*
 * Action that, when fired, asks the owning MailAccountAccessDialog to add an allowed receiving
 * company. init sets its label, tooltip and table-add icon, and no enabling rule is defined here.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddCompanyAction extends DefaultAction {

	final MailAccountAccessDialog dialog;

	AddCompanyAction(MailAccountAccessDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected void init() {
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar empresa permitida");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		dialog.addAllowedReceiveCompany();
	}
}
