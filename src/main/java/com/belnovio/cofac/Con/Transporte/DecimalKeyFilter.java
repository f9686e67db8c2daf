/*
 * Key listener that consumes typed characters that Unicode does not define and lets every other
 * key event reach the field.
 */
package com.belnovio.cofac.Con.Transporte;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class DecimalKeyFilter extends KeyAdapter {
	final FormattedField owner;

	/**
	 * Descarta los caracteres no definidos, excepto el punto
	 */
	@Override
	public void keyTyped(KeyEvent e) {
		// Only undefined characters are consumed; letters and digits both pass through.
		if (!Character.isDefined(e.getKeyChar()) && e.getKeyChar() != '.') {
			e.consume();
		}
	}
}
