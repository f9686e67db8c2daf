/*
 * Action whose name, tooltip and icon come from the owning paged panel and that calls the panel's
 * reset, enabled only while the session context is active.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class ResetAction extends DefaultAction implements Observer {
	final PojoPagedPanel owner;
	public ResetAction(final PojoPagedPanel owner) {
		// assigned before super() so it is available during construction
		this.owner = owner;
		super();
	}
	@Override
	protected void init() {
		setEnabled(checkEnabled());
		// Registered with the owner so that its notifications reach update, which re-reads whether
		// the session is active.
		owner.registerObserver(this);
		this.putValue(Action.NAME, owner.getRefreshText());
		this.putValue(Action.SHORT_DESCRIPTION, owner.getRefreshDescription());
		this.putValue(Action.SMALL_ICON, owner.getRefreshIcon());
	}
	@Override
	protected boolean checkEnabled(){ return owner.getSessionContext().isActive(); }
	@Override
	protected void doAction(final ActionEvent actionEvent) {
		owner.reset();
	}
	@Override
	public void update(Observable arg0, Object arg1) {
		setEnabled(checkEnabled());
	}
	
}
