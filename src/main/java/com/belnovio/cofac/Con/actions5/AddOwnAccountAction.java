/*
 * Swing action for adding an own bank account; firing it calls the owning BankAccountPanel's
 * addOwnAccount, and its enabled state is computed once in init.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class AddOwnAccountAction extends DefaultAction{
	
	final BankAccountPanel owner;
	
	AddOwnAccountAction(final BankAccountPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Agregar Cuenta Propia");
		putValue(SHORT_DESCRIPTION, "Agregar una nueva cuenta bancaria propia");
	}
	
	@Override
	protected void doAction(final ActionEvent event) {
		this.owner.addOwnAccount();
	}
}
