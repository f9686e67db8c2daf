/*
 * Mouse listener that opens the owning view's solicitudes dialog on any click, whatever the button
 * or click count.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseConnectListener extends MouseAdapter {
	final EmpresasView owner;
	MouseConnectListener(final EmpresasView owner) {
		this.owner = owner;
		super();
	}
	@Override
	public void mouseClicked(MouseEvent ev) {
		owner.showSolicitudesDialog();
	}
	
}
