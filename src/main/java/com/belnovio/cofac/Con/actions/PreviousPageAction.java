/*
 * Paging action that asks the owning table panel to step back one page, enabled only when the
 * current page index is above zero.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PreviousPageAction extends DefaultAction {

	final PageableTablePanel owner;
	PreviousPageAction(final PageableTablePanel owner) {
		// assigned before super() so it is available during construction
		this.owner = owner;
		super();
	}

	@Override
	protected void init() {
		// The enabled state is set before the labels and refreshed whenever the panel fires
		// RefreshInfo, through the listener registered below.
		setEnabled(checkEnabled());
		this.putValue(Action.NAME, "Anterior");
		this.putValue(Action.SHORT_DESCRIPTION, "Ir a la página anterior");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_previous.png"));
		owner.addListener("RefreshInfo", new EnabledListener(this));
	}
	@Override
	protected void doAction(final ActionEvent arg0) {
		owner.previousPage();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.currentPage>0;
	}
	
}
