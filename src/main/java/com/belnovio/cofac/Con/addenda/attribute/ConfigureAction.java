/*
 * Action that triggers CompanySelectionDialog.applyBulkChange for the rows selected in the
 * dialog's table. init registers a SelectionEnabler3 on the table's selection model, and its
 * enabled state comes from checkEnabled.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ConfigureAction extends DefaultAction {

	final CompanySelectionDialog dialog;

	ConfigureAction(CompanySelectionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void init() {
		putValue(NAME, "Configurar");
		putValue(SHORT_DESCRIPTION, "Indica el tipo de descarga, si es mensual o diaria");
		putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/document-save-as.png"));
		setEnabled(checkEnabled());
		dialog.table.getSelectionModel().addListSelectionListener(new SelectionEnabler3(this));
	}

	@Override
	protected boolean checkEnabled() {
		// One or more selected rows enable it, and an empty selection disables it.
		return dialog.table.getSelectedRowCount() > 0;
	}

	@Override
	protected void doAction(ActionEvent evt) {
		dialog.applyBulkChange();
	}
}
