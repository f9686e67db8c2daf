/*
 * Colors the cells of the owner dialog's table according to the CuentaPorPagarDto in each row.
 * Selected cells are left alone, rows with id 0 or lower are filled with the pending color, and on
 * other rows the column and paid amounts decide.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PayableRowColorer implements PojoTableCellColorer {
	public void colorIt(final Component component, boolean isSelected, int rowIndex, int columnIndex) {
		// Returns without touching the background, so a selected cell keeps its selection color.
		if (isSelected) {
			return;
		}
		// Reads the row's object through the owner's table model; a row index the model cannot map
		// depends on getPojo.
		CuentaPorPagarDto cuentaPorPagarDto = (CuentaPorPagarDto) owner.table.getPojoModel().getPojo(rowIndex);
		// For example, with id 7, pagado 0 and pagadoMxn 12.5: column 6 gets white, column 10 gets
		// paidColor and column 9 gets accentColor.
		if (cuentaPorPagarDto.getId()>0) {
			// columns 5 and 9 always take the accent color; 6 and 10 are marked once something is paid
			if (columnIndex == 5 || columnIndex == 9) {
				component.setBackground(this.accentColor);
			} else {
				if(columnIndex == 6 && NumericUtils.gtZero(cuentaPorPagarDto.getPagado())) {
					component.setBackground(paidColor);
				} else if(columnIndex == 10 && NumericUtils.gtZero(cuentaPorPagarDto.getPagadoMxn())) {
					component.setBackground(paidColor);
				} else {
					// White is set explicitly so that a component reused for several cells does
					// not keep a color left from an earlier cell.
					component.setBackground(Color.white);
				}
			}
		} else {
			// Rows whose id is 0 or lower get this color in every column.
			component.setBackground(this.pendingColor);
		}
	}
	/**
	 * The three colors go into accentColor, paidColor and pendingColor in that order.
	 */
	PayableRowColorer(final ApplyDiscountDialog checkForPaymentDialog,
			final Color color, Color color2, final Color color3) {
		this.owner=checkForPaymentDialog;
		this.accentColor=color;
		this.paidColor=color2;
		this.pendingColor=color3;
	}
	final ApplyDiscountDialog owner;
	final Color accentColor;
	final Color paidColor;
	final Color pendingColor;
}
