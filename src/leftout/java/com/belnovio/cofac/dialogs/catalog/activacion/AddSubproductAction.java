/*
 * Action labelled "Agregar" that calls addSubproducto on the AddAccountAction it was built with;
 * init sets only its label, tooltip and icon and no enabled state.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddSubproductAction extends DefaultAction {

	/**
	 * Owner whose addSubproducto does the work; it is fixed for the action's whole lifetime.
	 */
	final AddAccountAction target;

	AddSubproductAction(AddAccountAction target) {
		this.target=target;
	}

	public void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo subproducto al paquete");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}
	
	@Override
	protected void doAction(ActionEvent ev) {
		target.addSubproducto();
	}

} // AddSubproductAction
