/*
 * Downloads the ticket print template by calling downloadTicketTemplate on the owning
 * SalesSettingsPanel. It is enabled only while the owner's permissions allow editing, and as an
 * observer of that panel it recomputes the enabled state whenever the panel notifies.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DownloadPrintFormatAction extends DefaultAction implements Observer {

	final SalesSettingsPanel owner;
			
	DownloadPrintFormatAction(SalesSettingsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		// The initial state is set here so it is right even before the first notification.
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Descargar");
		putValue(Action.SHORT_DESCRIPTION, "Descargar formato de impresión");
		putValue(Action.SMALL_ICON, 
			ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.downloadTicketTemplate();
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
