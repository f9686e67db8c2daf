/*
 * Calls the dialog's onTipoCadenaChanged whenever the listened-to component loses focus, so the
 * change is handled once the user leaves the field.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostListener extends FocusAdapter {


	final CobroFactorajeDialog owner;

	FocusLostListener(CobroFactorajeDialog owner) {
		this.owner = owner;
	}

	@Override
	public void focusLost(FocusEvent e) {
		owner.onTipoCadenaChanged();
	}

}
