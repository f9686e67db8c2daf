/*
 * Wraps one CobroPagoConciliador for Swing data transfer and advertises
 * ConciliarRepsRecibidos.flavor as its only flavor.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

final class CobroPagoTransferable implements Transferable {
  CobroPagoConciliador conciliador;
  final ConciliarRepsRecibidos owner;

  CobroPagoTransferable(final ConciliarRepsRecibidos owner, final CobroPagoConciliador conciliador) {
    this.owner = owner;
    this.conciliador = conciliador;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { ConciliarRepsRecibidos.flavor };
  }

  @Override
  public boolean isDataFlavorSupported(final DataFlavor flavor) {
    // Support is decided by the requested flavor's representation class being
    // CobroPagoConciliador, not by identity with the advertised flavor object.
    return flavor.getRepresentationClass().equals(CobroPagoConciliador.class);
  }

  @Override
  public Object getTransferData(final DataFlavor flavor) {
    // The flavor argument is not checked: the wrapped conciliador is returned for any flavor
    // passed in.
    return conciliador;
  }

}
