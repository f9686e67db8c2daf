/*
 * Converts each typed character to upper case before the text component inserts it. The owner
 * reference is stored but never read here.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class UpperCaseInputKeyListener extends KeyAdapter {
	final DownloadTypeDialog owner;

	UpperCaseInputKeyListener(DownloadTypeDialog owner) {
		this.owner = owner;
	}

	public void keyTyped(KeyEvent ev) {
		ev.setKeyChar(Character.toUpperCase(ev.getKeyChar()));
	}
}
