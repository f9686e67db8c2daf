/*
 * Paints unselected cells of the sold-products table, always with black text. Rows whose sale
 * status is "Pendiente" get the pending background. Other rows alternate between the even and odd
 * colours by row index.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class SaleRowColorer2 implements PojoTableCellColorer {
	final Color pendingColor;
	final Color pendingAltColor;
	final Color evenRowColor;
	final Color oddRowColor;
	final SoldProductsQuery page;

	SaleRowColorer2(SoldProductsQuery page, Color pendingColor, Color pendingAltColor, Color evenRowColor, Color oddRowColor) {
		this.page = page;
		this.pendingColor = pendingColor;
		this.pendingAltColor = pendingAltColor;
		this.evenRowColor = evenRowColor;
		this.oddRowColor = oddRowColor;
	}

	@Override
	public void colorIt(Component comp, boolean isSelected, int row, int column) {
		// Selected cells keep the table's own selection colours.
		if (isSelected) {
			return;
		}
		// The DTO is fetched from the page's table model with the row index passed in. For
		// example, row 3 with status "Vigente" is odd and gets oddRowColor.
		ProductoVentaConsultaDto dto = (ProductoVentaConsultaDto) page.getPojoTable().getPojoModel().getPojo(row);
		if ("Pendiente".equals(dto.getVentaStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(pendingColor);
		} else if ("Pendiente".equals(dto.getVentaStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(pendingAltColor);
		} else if (row % 2 == 0) {
			comp.setForeground(Color.black);
			comp.setBackground(evenRowColor);
		} else {
			comp.setForeground(Color.black);
			comp.setBackground(oddRowColor);
		}
	}
}
