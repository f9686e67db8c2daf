/*
 * Asynchronous task whose computed value is the folio for the parent TimbrarTask's comprobante,
 * worked out by CurrencyUtils from the owner's service and configuration.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accounting2.AsyncValueTask;
import com.belnovio.cofac.accounting2.CurrencyUtils;

class FolioTask extends AsyncValueTask {
  final TimbrarTask parent;

  FolioTask(final TimbrarTask parent) {
    this.parent = parent;
  }

  public Integer calcularFolio() {
    return CurrencyUtils.calcularFolio(parent.owner.getServicio(), parent.owner.getConfiguracion(), parent.comprobante);
  }

  @Override
  public Object compute() {
    return calcularFolio();
  }

}
