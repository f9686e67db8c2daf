/*
 * Action labelled Registrar Conjunto that asks the owning ProductEntryDialog to register a new
 * attribute group when it is triggered.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RegisterSetAction extends DefaultAction {

	final ProductEntryDialog dialog;

	RegisterSetAction(ProductEntryDialog dialogArg) {
		super();
		this.dialog = dialogArg;
	}

	@Override
	public void init() {
		// init evaluates checkEnabled once, before the name and icon are set; this class adds no
		// listener to recompute the state later, unlike the selection-driven move actions.
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Registrar Conjunto");
		putValue(Action.SHORT_DESCRIPTION, "Registrar nueva combinación o conjunto de valores para el grupo de atributos del producto");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tag_blue.png"));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		// All the work is delegated to the dialog.
		dialog.addAttributeGroup();
	}
}
