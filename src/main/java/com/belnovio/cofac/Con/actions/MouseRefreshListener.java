/*
 * Mouse listener that opens the owning view's contrasenias dialog on any click, whatever the
 * button or click count.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseRefreshListener extends MouseAdapter {
	final EmpresasView owner;
	MouseRefreshListener(final EmpresasView owner) {
		this.owner = owner;
		super();
	}
	@Override
	public void mouseClicked(MouseEvent arg0) {
		owner.showContraseniasDialog();
	}
	
}
