/*
 * Licensed Save action for the account catalog panel that calls saveConsecutiveNumber. It is
 * enabled only when the panel's permissions allow writing, checked at initialization and again
 * each time the panel notifies its observers.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class GuardarAction extends LicensedAction implements Observer {
	final AccountCatalogPanel owner;

	GuardarAction(AccountCatalogPanel owner) {
		// The license comes from the owner's application context, so the owner must already
		// provide it at construction.
		super(owner.getAppContext().getLicense());
		this.owner = owner;
	}

	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);
		putValue(NAME, "Guardar");
		putValue(SHORT_DESCRIPTION, "Guardar cambio en el tipo de consecutivo");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return owner.getPermissions().canWrite();
	}

	@Override
	protected void perform(ActionEvent event) {
		this.owner.saveConsecutiveNumber();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
