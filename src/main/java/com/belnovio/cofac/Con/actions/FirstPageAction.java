/*
 * Paging action that asks the owning table panel to jump to the first page; it is enabled only
 * when the panel is past page zero.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class FirstPageAction extends DefaultAction {

	final PageableTablePanel owner;
	FirstPageAction(final PageableTablePanel owner ) {
		// assigned before super() so it is available during construction
		this.owner = owner;
		super();
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		this.putValue(Action.NAME, "Primer");
		this.putValue(Action.SHORT_DESCRIPTION, "Ir a la primer página");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_first.png"));
		owner.addListener("RefreshInfo", new ActionEnabler(this));
	}
	@Override
	protected void doAction(final ActionEvent arg0) {
		owner.firstPage();
	}

	@Override
	protected boolean checkEnabled() {
		// Pages count from zero here: currentPage 0 disables the button, while currentPage 1 or
		// higher enables it.
		return owner.currentPage>0;
	}
	
}
