/*
 * Swing action that asks the owning mercancías panel to run its product search whenever it is
 * performed; the event itself is ignored.
 */
package com.belnovio.cofac.Con.Transporte;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class DelegatingAction extends AbstractAction {
	final CartaPorteMercanciasPanel owner;

	@Override
	public void actionPerformed(final ActionEvent e) {
		owner.searchProducto();
	}
}
