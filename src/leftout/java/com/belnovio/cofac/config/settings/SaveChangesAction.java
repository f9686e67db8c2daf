/*
 * Saves changes through the owning TemplateSettings, and is enabled only while its permissions
 * allow editing. It observes that owner and recomputes the enabled state each time the owner
 * notifies.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SaveChangesAction extends DefaultAction implements Observer {

	final TemplateSettings owner;
		
	SaveChangesAction(TemplateSettings owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		// The first state is set before registering, so it holds until the first notification.
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Guardar");
		putValue(Action.SHORT_DESCRIPTION, "Guardar los cambios");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage(
			"com/famfamfam/silk/disk.png"));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getPermissions().canEdit();
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.save();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
