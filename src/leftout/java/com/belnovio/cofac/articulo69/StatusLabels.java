/*
 * Holds two labels for the owning EditDiscountAction, each created with the initial text "P/A".
 */
package com.belnovio.cofac.articulo69;

import javax.swing.JLabel;

final class StatusLabels {
	JLabel primaryLabel;
	JLabel secondaryLabel;
	StatusLabels(EditDiscountAction owner) {
		this.owner = owner;
		this.primaryLabel = new JLabel("P/A");
		this.secondaryLabel = new JLabel("P/A");
	}
	final EditDiscountAction owner;
}
