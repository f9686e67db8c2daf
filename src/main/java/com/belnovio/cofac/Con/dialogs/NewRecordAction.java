/*
 * Action for the list selector dialog: init gives it a name, tooltip and star icon, and firing it
 * calls addNewItem on the owning dialog.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class NewRecordAction extends DefaultAction {

	final ListSelectorDialog owner;

	NewRecordAction(ListSelectorDialog dialog) {
		owner = dialog;
	}

	protected void init() {
		putValue("Name", "Nuevo");
		putValue("ShortDescription", "Agregar nuevo registro");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/star.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.addNewItem();
	}
}
