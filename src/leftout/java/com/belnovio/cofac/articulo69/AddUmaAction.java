/*
 * Toolbar action that asks its UmaUmiTables owner to add a new UMA value; it only sets the label,
 * tooltip and icon, and passes every invocation on.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddUmaAction extends DefaultAction {

	/**
	 * Table panel whose addUma runs on each invocation; it is fixed at construction.
	 */
	final UmaUmiTables owner;

	protected AddUmaAction(UmaUmiTables owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo valor UMA");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.addUma();
	}
}
