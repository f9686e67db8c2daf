/*
 * Colours each unselected row of the owner's pagosRealizadosTable from the CobroPagoConciliador
 * that the pojo model holds at that row index.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CobroPagoTableColorer implements PojoTableCellColorer {

	final Color selectedColor;
	final Color otherColor;
	final Color canceledColor;

	final ConciliarRepsRecibidos owner;

	CobroPagoTableColorer( ConciliarRepsRecibidos owner, Color selectedColor, Color otherColor, Color canceledColor ) {
		this.owner = owner;
		this.selectedColor = selectedColor;
		this.otherColor = otherColor;
		this.canceledColor = canceledColor;
	}

	@Override
	public void colorIt( Component c, boolean sel, int rowIndex, int col ) {
		// Selected rows return early, so they keep the table's default selection colours.
		if ( sel ) {
			return;
		}
		CobroPagoConciliador registro = (CobroPagoConciliador) owner.pagosRealizadosTable.getPojoModel().getPojo( rowIndex );
		// Associated records get selectedColor text and all others get red. A CFDI status of
		// exactly "Cancelado" gives an otherColor background, and any other status, null included,
		// gives canceledColor.
		c.setForeground( registro.isAsociado() ? selectedColor : Color.red );
		c.setBackground( "Cancelado".equals( registro.getCfdiStatus() ) ? otherColor : canceledColor );
	}

}
