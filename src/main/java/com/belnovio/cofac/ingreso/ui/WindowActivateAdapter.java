/*
 * Forwards each window-activation event to the owning ItemEditorPanel's onWindowActivated; all
 * other WindowAdapter callbacks stay no-ops.
 */
package com.belnovio.cofac.ingreso.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivateAdapter extends WindowAdapter {

	final ItemEditorPanel owner;

	WindowActivateAdapter(ItemEditorPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		owner.onWindowActivated();
	}
}
