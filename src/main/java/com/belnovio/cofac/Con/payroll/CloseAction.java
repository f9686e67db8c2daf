/*
 * Action labelled "Cerrar" that closes its owning PTU report dialog; that dialog also binds it to
 * the Escape key and can disable it while text is shown.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CloseAction extends DefaultAction {

	final PtuReportDialog owner;

	CloseAction(PtuReportDialog owner) {
		this.owner = owner;
	}

	protected void init() {
		putValue(NAME, "Cerrar");
		putValue(SHORT_DESCRIPTION, "Cerrar");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/anchor.png"));
	}

	protected void doAction(ActionEvent ev) {
		owner.close();
	}
}
