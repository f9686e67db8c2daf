/*
 * Key listener that refreshes the PolicyRuleDialog's template preview after every key release,
 * whatever the key.
 */
package com.belnovio.cofac.Con.policyrule;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyReleaseHandler extends KeyAdapter {

	final PolicyRuleDialog dialog;

	KeyReleaseHandler(PolicyRuleDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void keyReleased(final KeyEvent e) {
		this.dialog.updatePreview();
	}

}
