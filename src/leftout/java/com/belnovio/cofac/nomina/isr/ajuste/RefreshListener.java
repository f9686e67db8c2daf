/*
 * Recomputes the PTU factors on the owning dialog whenever a watched input reports a user change,
 * whichever field it was.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class RefreshListener implements UserInputListener {
	RefreshListener(PtuCalculoDialog owner) {
		this.owner = owner;
	}

	final PtuCalculoDialog owner;

	@Override
	public void update(JComponent field) {
		owner.recalcularFactores();
	}

}
