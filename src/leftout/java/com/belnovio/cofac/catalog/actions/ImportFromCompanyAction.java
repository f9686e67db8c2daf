/*
 * Menu action that runs CustomerSupplierPanel.importFromCompany, which copies customers and
 * suppliers from another company into the current one; it sets a name and tooltip and has no
 * enabled-state logic.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ImportFromCompanyAction extends DefaultAction {
	
	final CustomerSupplierPanel panel;
	
	ImportFromCompanyAction(final CustomerSupplierPanel panel) {
		super();
		this.panel = panel;
	}
	
	protected void init() {
		putValue(NAME, "Desde Otra Empresa");
		putValue(SHORT_DESCRIPTION, "Realizar importación utilizando otra empresa");
	}
	
	protected void doAction(final ActionEvent ev) {
		panel.importFromCompany();
	}
}
