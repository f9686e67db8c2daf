/*
 * Holds a label and a color, and when run sets the label's foreground to that color.
 */
package com.belnovio.cofac.articulo69;

import java.awt.Color;

import javax.swing.JLabel;

class LabelColorTask implements Runnable {
	@Override
	public void run()
	{
		this.label.setForeground(this.color);
	}
	LabelColorTask(SatImportPanel controller, JLabel label, Color color) {
		this.controller = controller;
		this.label = label;
		this.color = color;
	}
	final JLabel label;
	final Color color;
	final SatImportPanel controller;
}
