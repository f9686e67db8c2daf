/*
 * Supplies the text shown for an account DTO, taken from its getCuenta value. It keeps the dialog
 * it was built with, and a null DTO fails with NullPointerException.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.util.comparator.AbstractCodeTextProvider;

class CuentaContableLabelFunction extends AbstractCodeTextProvider<CuentaContableDto> {
   final NewSeveranceAction dialog;

   CuentaContableLabelFunction(final NewSeveranceAction dialog) {
      super();
      this.dialog = dialog;
   }

   @Override
   public String getText(final CuentaContableDto obj) {
      return obj.getCuenta();
   }

}
