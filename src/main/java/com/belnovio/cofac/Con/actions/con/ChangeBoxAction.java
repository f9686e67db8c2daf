/*
 * Toolbar action that calls selectCashRegister on the sales screen. Unlike the other screen
 * actions, its state depends only on the session's permission and not on a sale or income. It
 * registers as an observer, so notifications from the screen recompute its state, and it adds no
 * "actualizar" listener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;
import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

/**
 * Assigns the store and cash register of this terminal. The screen asks for the permission itself.
 */
final class ChangeBoxAction extends DefaultAction implements Observer {
	final ImportedSalesInvoiceScreen owner;

	ChangeBoxAction(final ImportedSalesInvoiceScreen owner) {
		this.owner = owner;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Asignar Caja");
		putValue(Action.SHORT_DESCRIPTION, "Indique la tienda y caja para ésta terminal");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/utilities-terminal.png"));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().hasPermission();
	}

	protected void doAction(final ActionEvent e) {
		owner.selectCashRegister();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
