/*
 * Action labelled Filtrar with a magnifier icon; its only effect is to call reset on its
 * PageableTablePanel.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class FilterAction extends DefaultAction {

	final PageableTablePanel owner;

	FilterAction(PageableTablePanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		this.putValue(Action.NAME, "Filtrar");
		this.putValue(Action.SHORT_DESCRIPTION, "Realizar filtrado de la información");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/magnifier.png"));
	}

	@Override
	protected void doAction(ActionEvent ie) {
		// All the work is delegated; the action keeps no state besides its owner.
		this.owner.reset();

	}
}
