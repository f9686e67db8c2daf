/*
 * Mutable position and BigDecimal amount pair, bound to a fixed DepreciationTaxUpdater host.
 */
package com.belnovio.cofac.migration2;

import java.math.BigDecimal;

class ValueHolder {

  int position;
  BigDecimal amount;

  final DepreciationTaxUpdater host;

  ValueHolder(final DepreciationTaxUpdater host) {
    this.host = host;
  }

}
