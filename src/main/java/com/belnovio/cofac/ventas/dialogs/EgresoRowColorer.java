/*
 * Paints each unselected row of the owner's cfdiTable by the ignore flag of the EgresoDto behind
 * it, leaving selected cells to the table's own colors.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class EgresoRowColorer implements PojoTableCellColorer {

	final CargaInventarioComprasDialog owner;
	final Color ignoredColor;
	final Color normalColor;

	EgresoRowColorer(CargaInventarioComprasDialog owner, Color ignoredColor, Color normalColor) {
		this.owner = owner;
		this.ignoredColor = ignoredColor;
		this.normalColor = normalColor;

	}

	@Override
	public void colorIt(Component component, boolean isSelected, final int row, final int column) {
		if (isSelected) { return; }
		EgresoDto eo = (EgresoDto) this.owner.cfdiTable.getPojoModel().getPojo(row);
		// Text is set to black for every unselected row; only the background depends on the flag.
		component.setForeground(Color.black);
		component.setBackground(eo.isIgnorar() ? this.ignoredColor : this.normalColor);
	}
}
