/*
 * Cell colorer for the savings movement table that paints every unselected cell by the movement
 * type of its row. Delivery rows ("Entrega") get deliveredColor and all other rows get otherColor,
 * with black text in both cases.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class DeliveryRowColorer implements PojoTableCellColorer {
	final PojoTable table;
	final Color deliveredColor;
	final Color otherColor;
	final SavingsMovementReport panel;

	DeliveryRowColorer(final SavingsMovementReport panel, final PojoTable table, final Color deliveredColor, final Color otherColor) {
		this.panel = panel;
		this.table = table;
		this.deliveredColor = deliveredColor;
		this.otherColor = otherColor;
	}

	@Override
	public void colorIt(final Component renderer, final boolean isSelected, final int row, final int col) {
		// Selected cells are left alone, so the renderer's selection colors remain visible.
		if (isSelected) {
			return;
		}

		// The row index is looked up directly in the table's pojo model, so the colorer reads
		// whatever pojo that model returns for the index it receives.
		final MovimientoNominaDto dto = (MovimientoNominaDto) this.table.getPojoModel().getPojo(row);

		// Any type other than "Entrega", including null, falls into the otherColor branch.
		if ("Entrega".equals(dto.getTipo())) {
			renderer.setForeground(Color.black);
			renderer.setBackground(this.deliveredColor);
		} else {
			renderer.setForeground(Color.black);
			renderer.setBackground(this.otherColor);
		}
	}
}
