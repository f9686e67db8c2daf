/*
 * Action labelled Configurar that is enabled only while the owner's table has at least one
 * selected row, and when run it hands all the work to the owner's bulkEdit.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ConfigureAction extends DefaultAction {

	final EmpresaSelectionDialog owner;

	ConfigureAction(EmpresaSelectionDialog owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		this.putValue(Action.NAME, "Configurar");
		this.putValue(Action.SHORT_DESCRIPTION, "Indica el tipo de descarga, si es mensual o diaria");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/document-save-as.png"));
		this.setEnabled(this.checkEnabled());

		// The listener is registered once, when init runs, on the table's selection model, and it
		// receives this action.
		owner.table.getSelectionModel().addListSelectionListener(new DeleteEnableListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.table.getSelectedRowCount() > 0;
	}	

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.bulkEdit();
	}
	
}
