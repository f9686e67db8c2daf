/*
 * Colors reconciliation table cells from the row's CobroPagoConciliador, looked up in the owner's
 * table model by row index. The foreground shows whether the row is associated and the background
 * whether its CFDI is cancelled.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class ConciliadorCellColorer2 implements PojoTableCellColorer {

	final Color colorAsociado;
	final Color colorCancelado;
	final Color colorNormal;
	final IssuedPaymentReconciliation owner;
		
	ConciliadorCellColorer2(IssuedPaymentReconciliation owner, Color colorAsociado, 
			Color colorCancelado, Color colorNormal) {
		this.owner = owner;
		this.colorAsociado = colorAsociado;
		this.colorCancelado = colorCancelado;
		this.colorNormal = colorNormal;
	}
	
	public void colorIt(Component component, boolean isSelected, int row,
			int column) {
		// Selected cells keep the table's own selection colors.
		if (isSelected)
			return;
		final CobroPagoConciliador conciliador = 
			(CobroPagoConciliador) this.owner.table.getPojoModel().getPojo(row);
		// Unassociated rows always use red rather than a configurable color. Any CFDI status other
		// than "Cancelado", null included, gets the normal background.
		component.setForeground((conciliador.isAsociado() ? colorAsociado : Color.red));
		component.setBackground("Cancelado".equals(conciliador.getCfdiStatus()) ?
			colorCancelado : colorNormal);
	}
}
