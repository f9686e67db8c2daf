/*
 * Menu action that starts the CONTPAQi text-file import on AccountCatalogPanel.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportContpaqTextAction extends DefaultAction {
	final AccountCatalogPanel panel;

	@Override
	protected void init() {
		putValue(Action.NAME, "CONTPAQi (Texto)");
		putValue(Action.SHORT_DESCRIPTION, "Realizar importación desde un archivo de texto exportado de CONTPAQi");
	}

	@Override
	protected void doAction(ActionEvent e) {	
		panel.importFromContpaq();
	}
	ImportContpaqTextAction(AccountCatalogPanel panel) {
		this.panel=panel;
		super();
	}

}
