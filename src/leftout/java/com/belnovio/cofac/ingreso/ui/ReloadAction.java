/*
 * Swing action that asks its IngresoPanel to reload each time it fires, and sets no label or icon.
 */
package com.belnovio.cofac.ingreso.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReloadAction extends AbstractAction {

	final IngresoPanel panel;

	ReloadAction(IngresoPanel panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.reload();
	}

}
