/*
 * Paints a table cell with one fixed foreground and background pair, but leaves selected cells
 * alone so they keep the colours the renderer already gave them.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

public class CellColorer implements PojoTableCellColorer {

	Color foreground;

	Color background;

	public CellColorer(Color foreground, Color background) {
		this.foreground = foreground;
		this.background = background;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belnovio.swing.table.model.PojoTableCellColorer#colorIt(java.awt.Component, boolean,
	 * int, int)
	 */
	public void colorIt(Component comp, boolean isSelected, int row, int column) {
		// Returning before any colour is set keeps the selection highlight visible.
		if (isSelected) {
			return;
		}
		comp.setForeground(foreground);
		comp.setBackground(background);
	}

}
