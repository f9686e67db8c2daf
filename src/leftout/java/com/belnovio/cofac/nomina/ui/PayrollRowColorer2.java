/*
 * Cell colorer for the CFDI duplicates table that paints each row by the status of its IngresoDto.
 * "Pendiente" and "Cancelado" rows get their own backgrounds, other rows alternate between the
 * even and odd colors, and the text is always black. Selected rows keep the table's own colors.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PayrollRowColorer2 implements PojoTableCellColorer {
	private final Color pendingColor;
	private final Color cancelledColor;
	private final Color evenRowColor;
	private final Color oddRowColor;
	private final CfdiDuplicatesPanel owner;

	PayrollRowColorer2(final CfdiDuplicatesPanel owner, final Color pending, final Color cancelled, final Color evenRow, final Color oddRow) {
		this.owner = owner;
		this.pendingColor = pending;
		this.cancelledColor = cancelled;
		this.evenRowColor = evenRow;
		this.oddRowColor = oddRow;
	}

	@Override
	public void colorIt(final Component component, final boolean isRowSelected, final int row, final int col) {
		if(isRowSelected) {
			return;
		}
		// The row is looked up in cfdiTable's pojo model, and the cast requires every pojo there
		// to be an IngresoDto.
		final IngresoDto pojo = (IngresoDto) owner.cfdiTable.getPojoModel().getPojo(row);
		if("Pendiente".equals(pojo.getStatus())) {
			component.setForeground(Color.black);
			component.setBackground(this.pendingColor);
		} else if("Cancelado".equals(pojo.getStatus())) {
			component.setForeground(Color.black);
			component.setBackground(this.cancelledColor);
		} else if((row % 2) == 0) {
			component.setForeground(Color.black);
			component.setBackground(this.evenRowColor);
		} else {
			component.setForeground(Color.black);
			component.setBackground(this.oddRowColor);
		}
	}
}
