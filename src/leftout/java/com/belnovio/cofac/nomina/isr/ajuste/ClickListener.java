package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter {
	ClickListener(NominaFormOwner owner) {
		this.owner = owner;
	}

	final NominaFormOwner owner;

	@Override
	public void mouseClicked(MouseEvent e) {
		// Runs only when the click count is two.
		if (e.getClickCount() == 2) {
			owner.handleDoubleClick();
		}
	}
}
