/*
 * Switches password visibility on the owning SatAccessPanel through toggleShowPassword, and is
 * enabled only while the owner's permissions allow editing. It observes the panel and rechecks
 * that permission on each notification.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class ShowHidePasswordsAction extends DefaultAction implements Observer {

	final SatAccessPanel owner;
	
	ShowHidePasswordsAction(SatAccessPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(NAME, "Ver/Ocultar");
		putValue(SHORT_DESCRIPTION, "Muestrra u oculta las contraseñas");
		putValue(SMALL_ICON, ResourceUtils.getImage(
			"com/famfamfam/silk/eye.png"));
	}

	@Override
	public void doAction(ActionEvent e) {
		owner.toggleShowPassword();
	}
	
	@Override
	protected boolean checkEnabled() {
		return owner.getPermissions().canEdit();
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		setEnabled(checkEnabled());
	}

}
