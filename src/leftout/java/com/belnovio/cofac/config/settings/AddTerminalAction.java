/*
 * Asks the owning SalesSettingsPanel to add a terminal, and stays enabled only while the owner's
 * permissions allow editing. It observes that panel, so every notification the panel sends
 * recomputes the enabled state through checkEnabled.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AddTerminalAction extends DefaultAction implements Observer {

	final SalesSettingsPanel owner;

	AddTerminalAction(SalesSettingsPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		// The state is computed once here so it is right from the start, even with no later
		// notification.
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nueva terminal");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage(
			"com/famfamfam/silk/table_add.png"));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getPermissions().canEdit();
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.addTerminal();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
	
}
