/*
 * Colors the cells of the movements table in a PolizaDetailPanel by the row's side. A non-zero
 * cargo gets debitColor, and any other row gets creditColor. Selected cells are left with the
 * table's selection colors.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class MovementRowColorer implements PojoTableCellColorer {

	final Color debitColor;
	final Color creditColor;
	final PolizaDetailPanel owner;

	MovementRowColorer(PolizaDetailPanel owner,Color debitColor,Color creditColor)
	{
		this.owner=owner;
		this.debitColor=debitColor;
		this.creditColor=creditColor;
	}
	@Override
	public void colorIt(Component component, boolean isSelected, int row, int column) {
		// Returning early keeps the selection highlight visible instead of painting over it.
		if(isSelected)
			return;
		// The row index is passed straight to the pojo model. A row whose cargo is zero, such as
		// an abono-only line, falls to the credit branch.
		if(!NumericUtils.eqZero(((owner.movimientosTable.getPojoModel().getPojo(row))).getCargo()))
		{
			component.setForeground(Color.black);
			component.setBackground(debitColor);
		}
		else
		{
			component.setForeground(Color.black);
			component.setBackground(creditColor);
		}
		
	}

}
