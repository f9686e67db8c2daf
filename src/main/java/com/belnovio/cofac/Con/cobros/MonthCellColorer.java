/*
 * Sets the foreground colour of cells in CustomerAgingPanel's table by column index, and leaves
 * selected cells unchanged.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class MonthCellColorer implements PojoTableCellColorer {
	final Color normalColor;
	final Color midYearColor;
	final Color alertColor;
	final Color dangerColor;
	final CustomerAgingPanel owner;

	MonthCellColorer(CustomerAgingPanel owner, Color normalColor, Color midYearColor, Color alertColor, Color dangerColor) {
		this.owner = owner;
		this.normalColor = normalColor;
		this.midYearColor = midYearColor;
		this.alertColor = alertColor;
		this.dangerColor = dangerColor;
	}

	@Override
	public void colorIt(Component component, boolean isSelected, int row, int column) {
		// Selected cells keep the table's own colors
		if (isSelected) {
			return;
		}
		// Columns 0 to 5 and 7 keep normalColor, column 6 gets midYearColor, column 8 gets
		// alertColor and 9 upward gets dangerColor; for example, column 7 stays normal and column
		// 10 is danger.
		Color color = normalColor;
		if (column == 6) {
			color = midYearColor;
		} else if (column == 8) {
			color = alertColor;
		} else if (column > 8) {
			color = dangerColor;
		}
		component.setForeground(color);
	}
}
