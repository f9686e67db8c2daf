/*
 * Key listener that makes the owning VentaInformacionDialog recalculate the amount after a key is
 * released.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.util.FormUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyReleaseAdapter extends KeyAdapter {

	final VentaInformacionDialog owner;

	KeyReleaseAdapter(VentaInformacionDialog parent) {
		super();
		this.owner = parent;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		var keyCode = e.getKeyCode();
		// Only keys accepted by FormUtils.isNumericKey trigger the recalculation; any other key
		// release does nothing.
		if (FormUtils.isNumericKey(keyCode)) {
			owner.recalcularImporte();
		}
	}
}
