/*
 * Action listener that calls the owning paged panel's page-index reset on every action event,
 * ignoring the event itself.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClickHandler implements ActionListener {
	final PojoPagedPanel owner;
	
	ClickHandler(final PojoPagedPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		 owner.resetPageIndex();
	}

}
