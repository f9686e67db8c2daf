/*
 * Carries a CobroPagoConciliador through Swing data transfer for ConciliacionRecibidosPanel. It
 * offers the panel's single flavor.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

final class ReconciliationTransferable implements Transferable {

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{ConciliacionRecibidosPanel.pagoConciliadorFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Support is decided by the flavor's representation class, so any flavor representing
		// CobroPagoConciliador is accepted.
		return flavor.getRepresentationClass().equals(CobroPagoConciliador.class);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) {
		// The same conciliation object is returned whatever flavor is requested.
		return conciliation;
	}

	ReconciliationTransferable(ConciliacionRecibidosPanel source, CobroPagoConciliador conciliation) {
		this.source = source;
		this.conciliation = conciliation;
	}

	final ConciliacionRecibidosPanel source;

	CobroPagoConciliador conciliation;
}
