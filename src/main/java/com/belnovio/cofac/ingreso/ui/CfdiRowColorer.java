/*
 * Paints the rows of a RelatedCfdiPanel's CFDI table according to the destination status of the
 * CfdiRelacionadoDto behind each row, and stripes the rows when no status matches. The five
 * background colours are fixed at construction. Each call looks up the row's pojo through the
 * model of owner.cfdiTable and sets a black foreground plus one background.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CfdiRowColorer implements PojoTableCellColorer {

	final Color backgroundDefault;
	final Color backgroundCancelled;
	final Color backgroundInvalid;
	final Color backgroundEven;
	final Color backgroundOdd;
	final RelatedCfdiPanel owner;

	CfdiRowColorer(RelatedCfdiPanel owner, Color defaultbackground, Color cancelled, Color invalid, Color even, Color odd) {
		super();
		this.owner = owner;
		this.backgroundDefault = defaultbackground;
		this.backgroundCancelled = cancelled;
		this.backgroundInvalid = invalid;
		this.backgroundEven = even;
		this.backgroundOdd = odd;
	}

	@Override
	public void colorIt(Component component, boolean isSelected, int row, int column) {
		// Selected cells are left as the renderer prepared them, so the selection colours still
		// show.
		if (isSelected) {
			return;
		}
		// The row index goes straight to getPojo, so it has to be a valid index in the pojo model.
		CfdiRelacionadoDto mapping = (CfdiRelacionadoDto) owner.cfdiTable.getPojoModel().getPojo(row);
		// The status is compared with the literal on the left, so a null status matches none of
		// the three and falls through to striping.
		if ("Pendiente".equals(mapping.getDestinoStatus())) {
			component.setForeground(Color.black);
			component.setBackground(backgroundDefault);
		} else if ("Cancelado".equals(mapping.getDestinoStatus())) {
			component.setForeground(Color.black);
			component.setBackground(backgroundCancelled);
		} else if ("Invalido".equals(mapping.getDestinoStatus())) {
			component.setForeground(Color.black);
			component.setBackground(backgroundInvalid);
		} else {
			// Example: a row with an unmatched status gets backgroundEven on row 4 and
			// backgroundOdd on row 5.
			if (row % 2 == 0) {
				component.setForeground(Color.black);
				component.setBackground(backgroundEven);
			} else {
				component.setForeground(Color.black);
				component.setBackground(backgroundOdd);
			}
		}
	}

}
