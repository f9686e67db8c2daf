/*
 * Action on the imported-sales invoicing screen that calls searchCustomerByRfc when clicked. Its
 * enabled state is recomputed on observer updates and on the screen's actualizar events, so it
 * turns off once the sale has an income record.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;
import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

/**
 * Starts a customer search by RFC for the sale loaded in the owner screen.
 */
final class SearchCustomerAction extends DefaultAction implements Observer {
	final ImportedSalesInvoiceScreen owner;

	SearchCustomerAction(final ImportedSalesInvoiceScreen owner) {
		this.owner = owner;
		super();
	}

	public void init() {
		// Sets the initial state. update() and the "actualizar" refresh listener keep it current
		// afterwards.
		setEnabled(checkEnabled());
		// Registering as an observer makes update() run on the owner's notifications, which keeps
		// the flag current between actualizar events.
		owner.registerObserver(this);
		putValue(Action.NAME, "Buscar");
		putValue(Action.SHORT_DESCRIPTION, "Buscar cliente");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/find.png"));
		owner.addListener("actualizar", new CheckEnabledListener2(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Needs permission, an assigned register and a loaded sale that is not invoiced yet.
		return owner.getSession().hasPermission() && owner.hasCashRegister()
				&& owner.getSale() != null && owner.getIncome() == null;
	}

	protected void doAction(final ActionEvent e) {
		// The event and its modifiers are not used; only the owner's state drives the search.
		owner.searchCustomerByRfc();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
