/*
 * Toolbar action, shown by icon and tooltip only, that asks the owning view to create a backup; it
 * is enabled only while the owner reports a logged-in user.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class BackupAction extends DefaultAction {

	final EmpresasView owner;
	BackupAction(final EmpresasView owner) {
		// assigned before super() so it is available during construction
		this.owner = owner;
		super();
	}
	
	@Override
	public void init() {
		setEnabled(checkEnabled());
		this.putValue(Action.NAME, "");
		this.putValue(Action.SHORT_DESCRIPTION, "Realizar respaldo del sistema");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_go.png"));
		// Each login_event from the owner re-evaluates the enabled state, so logging in or out
		// toggles the button without polling.
		owner.addListener("login_event", (pc)->{
			setEnabled(checkEnabled());
		});
	
	}

	@Override
	protected boolean checkEnabled() {
		return owner.isLoggedIn();
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.createBackup();
	}

	
}
