/*
 * Swing action labelled to add a new taxpayer: it sets a display name, a tooltip and a table icon,
 * and when it fires it calls the owning PersonaSelectDialog's addNewCustomer.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class AddAction extends DefaultAction {

	final PersonaSelectDialog d;
	
	AddAction(PersonaSelectDialog d) {
		this.d = d;
	}
	
	protected void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Ingresar un nuevo contribuyente");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	protected void doAction(ActionEvent e) {
		d.addNewCustomer();
	}

}
