/*
 * Upper-cases each typed character before the component receives it. The stored
 * DownloadTypeDialog4 reference is not used by this listener.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class UpperCaseKeyListener extends KeyAdapter {
	final DownloadTypeDialog4 owner;

	UpperCaseKeyListener(DownloadTypeDialog4 owner) {
		this.owner = owner;
	}

	public void keyTyped(KeyEvent ev) {
		ev.setKeyChar(Character.toUpperCase(ev.getKeyChar()));
	}
}
