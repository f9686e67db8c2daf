/*
 * Cell colorer for a PojoTable of PartidaIngresoDto rows that colors an unselected cell's
 * background by the row's status and otherwise by alternating stripes. Selected cells keep the
 * renderer's own colors, and every unselected cell gets a black foreground.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PartidaIngresoColorer implements PojoTableCellColorer {

	final PojoTable table;
	final Color pendingColor;
	final Color cancelledColor;
	final Color invalidColor;
	final Color inProcessColor;
	final Color evenRowColor;
	final Color oddRowColor;
	final PartidasEmitidasPanel owner;

	PartidaIngresoColorer(final PartidasEmitidasPanel owner, final PojoTable table,
			final Color pendingColor, final Color cancelledColor, final Color invalidColor,
			final Color inProcessColor, final Color evenRowColor, final Color oddRowColor) {
		this.owner = owner;
		this.table = table;
		this.pendingColor = pendingColor;
		this.cancelledColor = cancelledColor;
		this.invalidColor = invalidColor;
		this.inProcessColor = inProcessColor;
		this.evenRowColor = evenRowColor;
		this.oddRowColor = oddRowColor;
	}

	public void colorIt(final Component comp, final boolean selected, final int viewRow,
			final int viewCol) {

		// si la fila esta seleccionada, no hacer nada
		if (selected) {
			return;
		}

		final PartidaIngresoDto dto = (PartidaIngresoDto) this.table.getPojoModel().getPojo(viewRow);
		// Status colors take precedence over striping. Matching is exact and case-sensitive, so
		// any other spelling, or a null status, gets the stripe color for its row instead.
		if ("Pendiente".equals(dto.getStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(this.pendingColor);
		} else if ("Cancelado".equals(dto.getStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(this.cancelledColor);
		} else if ("Invalido".equals(dto.getStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(this.invalidColor);
		} else if ("En Proceso".equals(dto.getStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(this.inProcessColor);
		} else if (viewRow % 2 == 0) {
			comp.setForeground(Color.black);
			comp.setBackground(this.evenRowColor);
		} else {
			comp.setForeground(Color.black);
			comp.setBackground(this.oddRowColor);
		}
	}
}
