/*
 * Key handler for a list selector dialog: Down moves focus into the dialog's list, Enter accepts
 * it, and other keys are ignored.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NavigationKeyAdapter extends KeyAdapter {
	/**
	 * Dialog whose list gets focus and whose accept action runs.
	 */
	final ListSelectorDialog owner;

	NavigationKeyAdapter(ListSelectorDialog dialog) {
		owner = dialog;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Down moves focus into the list. Enter accepts.
		if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			owner.list.requestFocusInWindow();
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			owner.clickAccept();
		}
	}
}
