/*
 * Action that reloads the UMA list by calling refreshUma on its UmaUmiTables owner; it only sets
 * the label, tooltip and icon.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RefreshUmaAction extends DefaultAction {

	/**
	 * Table panel whose refreshUma runs on each invocation.
	 */
	final UmaUmiTables owner;

	RefreshUmaAction(UmaUmiTables owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Actualizar");
		putValue(Action.SHORT_DESCRIPTION, "Actualizar listado de valores UMA");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.refreshUma();
	}
}
