/*
 * Backs the account panel's search button, giving it the tooltip "Buscar cuenta" and a find icon.
 * When triggered, it opens the panel's account popup through showPopup, which also returns focus
 * to the search field.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class FindAccountAction extends DefaultAction {

	final AccountSelectorPanel panel;
	
	FindAccountAction(AccountSelectorPanel panel) {
		super();
		this.panel=panel;
	}

	@Override
	protected void init() {
		putValue(Action.SHORT_DESCRIPTION, "Buscar cuenta");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/find.png"));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		panel.showPopup();
	}	
}
