/*
 * Mouse adapter that forwards every click on the component it is attached to to the owning
 * RegistroPatronalPanel's handleClick, without looking at the event details.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LogoClickListener extends MouseAdapter {
	
	final RegistroPatronalPanel owner;
	
	LogoClickListener(final RegistroPatronalPanel owner) {
		this.owner = owner;
		super();
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		owner.handleClick();
	}
}
