/*
 * Wraps one reconciliation entry for transfer from the payment reconciliation panel and advertises
 * the panel's conciliadorFlavor as its only flavor.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * Datos transferibles de un conciliador de cobro/pago.
 * <p>
 * </p>
 *
 */
final class PojoTransferable implements Transferable {
    CobroPagoConciliador pojo;
    final PagoConciliacionPanel owner;

    PojoTransferable(PagoConciliacionPanel owner, CobroPagoConciliador pojo) {
        this.owner = owner;
        this.pojo = pojo;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{PagoConciliacionPanel.conciliadorFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Any flavor whose representation class is CobroPagoConciliador is accepted, not only
        // conciliadorFlavor itself.
        return flavor.getRepresentationClass().equals(CobroPagoConciliador.class);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) {
        // The flavor argument is not checked; the same pojo is returned for every request.
        return pojo;
    }
}
