/*
 * Saves settings by calling saveTicketTemplate on the owning SalesSettingsPanel. It is enabled
 * only while the owner's permissions allow editing, and as an observer of that panel it recomputes
 * the enabled state each time the panel notifies.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SaveSettingsAction extends DefaultAction implements Observer {

	final SalesSettingsPanel owner;
			
	SaveSettingsAction(SalesSettingsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		// The initial state is set here so it is right before any notification arrives.
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Guardar");
		putValue(Action.SHORT_DESCRIPTION, "Guardar configuraciones");
		putValue(Action.SMALL_ICON, 
			ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.saveTicketTemplate();
	}
	
	@Override
	protected boolean checkEnabled() {
		return owner.getPermissions().canEdit();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
