/*
 * Licensed action that deletes the selected row of a PojoPagedPanel. Its enabled state is
 * recomputed when the panel notifies it as an Observer, and when the panel's selection property
 * fires through LoginEnableListener.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class DeleteAction extends LicensedAction implements Observer {
	final PojoPagedPanel owner;

	public DeleteAction(PojoPagedPanel owner) {
		super(owner.getUpdateBase().getLicense());
		this.owner = owner;
	}

	@Override
	protected void initialize() {
		this.setEnabled(isEnabledAfterAction());
		this.owner.registerObserver(this);

		this.putValue(Action.NAME, this.owner.getDeleteText());
		this.putValue(Action.SHORT_DESCRIPTION, this.owner.getDeleteDescription());
		this.putValue(Action.SMALL_ICON, this.owner.getDeleteIcon());

		this.owner.addListener(this.owner.selectionKey,
				new LoginEnableListener(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// The table null check matters for embedded panels, whose table exists only after the
		// first reload with an active session.
		return this.owner.getSession().isActive() && (this.owner.getTable() != null) && this.owner.getTable().getSelectedRowCount() > 0;
	}
	
	

	@Override
	protected void perform(ActionEvent ie) {
		this.owner.deleteSelected();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
