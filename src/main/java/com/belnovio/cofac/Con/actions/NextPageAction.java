/*
 * Paging action that asks the owning table panel to move to the next page, enabled only while a
 * later page exists.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class NextPageAction extends DefaultAction  {

	final PageableTablePanel owner;
	
	NextPageAction(final PageableTablePanel owner) {
		// assigned before super() so it is available during construction
		this.owner = owner;
		super();
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		this.putValue(Action.NAME, "Siguiente");
		this.putValue(Action.SHORT_DESCRIPTION, "Ir a la página siguiente");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_next.png"));		
		owner.addListener("RefreshInfo", new MultiRowEnabler(this));
	}
	@Override
	protected void doAction(final ActionEvent arg0) { 
		owner.nextPage();
	}

	@Override
	protected boolean checkEnabled() {
		// With pageCount 3, currentPage 1 gives 2<3 and enables the button, while currentPage 2
		// gives 3<3 and disables it; pageCount 0 disables it at page zero.
		return owner.currentPage+1<owner.pageCount;
	}
	
}
