/*
 * Cell colorer for the payable-accounts table that chooses a row background from the account's
 * status. Rows with other statuses fall back to even/odd striping. colorIt is called per cell with
 * a row index, which is passed straight to the pojo model to fetch the account.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PayableRowColorer implements PojoTableCellColorer {

	final PojoTable table;
	final Color pendingDiscountColor;
	final Color payableColor;
	final Color cancelledColor;
	final Color evenRowColor;
	final Color oddRowColor;
	final PayableAccountsPanel owner;

	PayableRowColorer(final PayableAccountsPanel owner, final PojoTable table, final Color pendingDiscountColor, final Color payableColor, final Color cancelledColor, final Color evenRowColor,
			final Color oddRowColor) {
		this.owner = owner;
		this.table = table;
		this.pendingDiscountColor = pendingDiscountColor;
		this.payableColor = payableColor;
		this.cancelledColor = cancelledColor;
		this.evenRowColor = evenRowColor;
		this.oddRowColor = oddRowColor;
	}

	public void colorIt(final Component component, final boolean isSelected, final int row, final int column) {
		// Selected cells are left untouched, foreground included, so they keep the table's
		// selection colors.
		if (isSelected) return;
		final CuentaPorPagarDto pojo = (CuentaPorPagarDto) table.getPojoModel().getPojo(row);
		component.setForeground(Color.black);
		// Status matching is exact and case-sensitive, and "Por Pagar" and "Abonada" share the
		// payable color. Any other status, null included, gets striping, so row 4 takes the even
		// color and row 5 the odd one.
		if ("Por Descontar".equals(pojo.getStatus()))
			component.setBackground(pendingDiscountColor);
		else if ("Por Pagar".equals(pojo.getStatus()) || "Abonada".equals(pojo.getStatus()))
			component.setBackground(payableColor);
		else if ("Cancelada".equals(pojo.getStatus()))
			component.setBackground(cancelledColor);
		else if (row % 2 == 0)
			component.setBackground(evenRowColor);
		else
			component.setBackground(oddRowColor);
	}
}
