/*
 * Supplies the text shown for an account DTO, taken from its getCuenta value. It keeps the
 * consulting dialog it was built with, and a null DTO fails with NullPointerException.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.util.comparator.AbstractCodeTextProvider;

class CuentaContableNameFunction extends AbstractCodeTextProvider<CuentaContableDto> {
   final PolizaMovimientosConsulta dialog;

   CuentaContableNameFunction(final PolizaMovimientosConsulta dialog) {
      super();
      this.dialog = dialog;
   }

   @Override
   public String getText(final CuentaContableDto obj) {
      return obj.getCuenta();
   }
}
