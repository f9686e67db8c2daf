package com.belnovio.cofac.Con.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NavigationKeyAdapter extends KeyAdapter {
	final ListSelectorDialog owner;

	NavigationKeyAdapter(ListSelectorDialog dialog) {
		owner = dialog;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// 40 is KeyEvent.VK_DOWN: it moves focus into the list. 10 is VK_ENTER: it accepts.
		if (e.getKeyCode() == 40) {
			owner.list.requestFocusInWindow();
		} else if (e.getKeyCode() == 10) {
			owner.clickAccept();
		}
	}
}
