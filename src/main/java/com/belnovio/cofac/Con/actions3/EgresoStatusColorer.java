/*
 * Colors the table cells of received vouchers by status, reading the EgresoDto for the row from
 * the PojoTable model. Text is always black on a status color. "Vigente" rows alternate between
 * two backgrounds, and the other four known statuses each get one background.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class EgresoStatusColorer implements PojoTableCellColorer {
	final PojoTable table;
	final Color vigenteColor;
	final Color vigenteAltColor;
	final Color pendienteColor;
	final Color canceladoColor;
	final Color enProcesoColor;
	final Color invalidoColor;
	final ComprobantesRecibidosPanel owner;

	EgresoStatusColorer(ComprobantesRecibidosPanel owner, PojoTable table, Color vigenteColor,
			Color vigenteAltColor, Color pendienteColor, Color canceladoColor, Color enProcesoColor,
			Color invalidoColor) {
		this.owner = owner;
		this.table = table;
		this.vigenteColor = vigenteColor;
		this.vigenteAltColor = vigenteAltColor;
		this.pendienteColor = pendienteColor;
		this.canceladoColor = canceladoColor;
		this.enProcesoColor = enProcesoColor;
		this.invalidoColor = invalidoColor;
	}

	@Override
	public void colorIt(Component comp, boolean hasFocus, int row, int column) {
		// A focused cell keeps the colors it already has.
		if (hasFocus)
			return;
		EgresoDto pojo = (EgresoDto) table.getPojoModel().getPojo(row);
		// The constant is compared first, so a null status matches no branch instead of throwing.
		if ("Vigente".equals(pojo.getStatus())) {
			// Row parity picks the shade: rows 0 and 2 get vigenteColor, and rows 1 and 3 get
			// vigenteAltColor.
			if (row % 2 == 0) {
				comp.setForeground(Color.black);
				comp.setBackground(vigenteColor);
			} else {
				comp.setForeground(Color.black);
				comp.setBackground(vigenteAltColor);
			}
		} else if ("Pendiente".equals(pojo.getStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(pendienteColor);
		} else if ("Cancelado".equals(pojo.getStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(canceladoColor);
		} else if ("En Proceso".equals(pojo.getStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(enProcesoColor);
		} else if ("Invalido".equals(pojo.getStatus())) {
			comp.setForeground(Color.black);
			comp.setBackground(invalidoColor);
		}
	}
}
