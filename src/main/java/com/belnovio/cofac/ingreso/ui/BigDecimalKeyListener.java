/*
 * A key listener that has NominaPanel recalculate overtime from the field in which a key was just
 * released.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.components.BigDecimalTextField;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class BigDecimalKeyListener extends KeyAdapter {

	final NominaPanel panel;

	BigDecimalKeyListener(NominaPanel panel) {
		this.panel = panel;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// The event source must be a BigDecimalTextField, or this cast throws ClassCastException.
		this.panel.recalculateOvertime((BigDecimalTextField) e.getComponent());
	}

}
