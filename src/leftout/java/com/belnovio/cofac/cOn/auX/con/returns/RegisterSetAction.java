/*
 * Action that asks a ProductAttributesDialog to register a new combination of values for the
 * product's attribute group.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RegisterSetAction extends DefaultAction {

	RegisterSetAction(final ProductAttributesDialog iTarget) {
		super();
		this.owner = iTarget;
	}
	final ProductAttributesDialog owner;
	public void init() {
		// The enabled state is computed once here from checkEnabled; nothing in this class updates
		// it later.
		this.setEnabled(checkEnabled());
		this.putValue(Action.NAME, "Registrar Conjunto");
		this.putValue(Action.SHORT_DESCRIPTION, "Registrar nueva combinaci\u00f3n o conjunto de valores para el grupo de atributos del producto");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tag_blue.png"));
	}
	protected void doAction(final ActionEvent actionEvent) {
		// All the work is done by the owner dialog.
		owner.registerAttributeSet();
	}
}
