/*
 * Licensed Modify action for the account catalog panel that calls updateFormat to change the
 * account format or mask. It is enabled only with write permission, evaluated at initialization
 * and whenever the panel notifies its observers.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ModificarAction extends LicensedAction implements Observer {
	final AccountCatalogPanel owner;

	ModificarAction(AccountCatalogPanel owner) {
		super(owner.getAppContext().getLicense());
		this.owner = owner;
	}

	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		// Registering as observer lets permission changes on the panel re-run
		// isEnabledAfterAction.
		owner.registerObserver(this);
		putValue(NAME, "Modificar");
		putValue(SHORT_DESCRIPTION, "Modificar formato o máscara");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/textfield.png"));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return owner.getPermissions().canWrite();
	}

	@Override
	protected void perform(ActionEvent event) {
		this.owner.updateFormat();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
