package com.belnovio.cofac.Con.dialogs2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Puts the focus on the alias field of the CompanyDialog each time its window is activated.
 */
class ActivationListener extends WindowAdapter {

	final CompanyDialog owner;

	ActivationListener(CompanyDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		owner.focusAlias();
	}
}
