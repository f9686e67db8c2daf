/*
 * Transferable that carries one CobroPagoConciliador and offers it under the single flavor
 * IssuedPaymentReconciliation.conciliadorFlavor.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

final class ConciliadorTransferable implements 
	Transferable {
	
	CobroPagoConciliador conciliador;
	final IssuedPaymentReconciliation owner;
	
	ConciliadorTransferable(IssuedPaymentReconciliation owner, CobroPagoConciliador conciliador) {
		super();
		this.owner = owner;
		this.conciliador = conciliador;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {IssuedPaymentReconciliation.conciliadorFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Accepts any flavor whose representation class is CobroPagoConciliador, not only
		// conciliadorFlavor itself.
		return flavor.getRepresentationClass().equals(CobroPagoConciliador.class);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) {
		// Returns the held object for whatever flavor is requested.
		return conciliador;
	}
}
