/*
 * Colors status cells by column index alone: column 6 gets colorSeis, column 8 gets colorOcho, any
 * column above 8 gets colorTop, and all others get the normal color. Selected cells are left
 * alone, and only the foreground is set.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class StatusRowColorer implements PojoTableCellColorer {
	
	final Color normalColor;
	final Color colorSeis;
	final Color colorOcho;
	final Color colorTop;
	final CustomerAging owner;
	
	StatusRowColorer(CustomerAging owner, Color normalColor,
			Color colorSeis, Color colorOcho, Color colorTop) {
		this.owner = owner;
		this.normalColor = normalColor;
		this.colorSeis = colorSeis;
		this.colorOcho = colorOcho;
		this.colorTop = colorTop;
	}
	
	public void colorIt(Component component, boolean isSelected, int row,
			int column) {
		if (isSelected)
			return;
		Color color = normalColor;		
		// For example, column 7 keeps normalColor and column 9 gets colorTop.
		if (column == 6) {
			color = colorSeis;
		} else if (column == 8) {
			color = colorOcho;
		} else if (column > 8) {
			color = colorTop;
		}
		component.setForeground(color);
	}
}
