/*
 * Relays each user-input update to the dialog's actualizarModoReferenciaTotal, ignoring which
 * component changed.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class UserInputRelay implements UserInputListener {
	final ItemDialog owner;
	UserInputRelay(ItemDialog owner) {
		this.owner=owner;
	}
	@Override
	public void update(JComponent comp) {
		owner.actualizarModoReferenciaTotal();
	}
}
