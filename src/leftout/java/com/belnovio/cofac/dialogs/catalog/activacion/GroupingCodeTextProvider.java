/*
 * Gives the inherited code text provider the code of each grouping-code entry by returning that
 * entry's getCuenta value.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;

class GroupingCodeTextProvider extends AbstractCodeTextProvider<CodigoAgrupadorSatDto> {
   final GroupingCodeDialog	owner;

   GroupingCodeTextProvider(GroupingCodeDialog owner) {
      this.owner = owner;
   }

   @Override
   public String codeOf(CodigoAgrupadorSatDto element) {
      // A null element throws NullPointerException here.
      return element.getCuenta();
   }
}
