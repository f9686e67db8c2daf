package com.belnovio.cofac.nomina.isr.ajuste;

import java.util.List;

// Enables the owner's action button only when a list was loaded
class ButtonEnabler implements Runnable {
	final CalculoNominaDialog owner;
	final List items;

	ButtonEnabler(CalculoNominaDialog owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	public void run() {
		// An empty list still enables the button; only null disables it.
		owner.getActionButton().setEnabled(items != null);
	}
}
