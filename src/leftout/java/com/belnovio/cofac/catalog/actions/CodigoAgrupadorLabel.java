/*
 * Supplies a grouping-code DTO's display text as its cuenta value, for a code text provider used
 * with the accounting accounts catalog.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;

class CodigoAgrupadorLabel extends AbstractCodeTextProvider<CodigoAgrupadorSatDto> {
    CodigoAgrupadorLabel(AccountingAccountsCatalog dialog) {
        this.dialog = dialog;
    }

    final AccountingAccountsCatalog dialog;


    @Override
    public String getText(CodigoAgrupadorSatDto kindOf) {
        // The code is shown as its account value alone.
        return kindOf.getCuenta();
    }
}
