/*
 * Supplies the comparison text for CodigoAgrupadorSatDto values to NaturalOrderComparator: each
 * DTO is represented by its cuenta string, so the base comparator orders DTOs by that account
 * code.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class AccountCodeConverter2 extends NaturalOrderComparator<CodigoAgrupadorSatDto> {
    final AccountCatalogPanel owner;

    AccountCodeConverter2(AccountCatalogPanel accountCatalogPanel) {
        // owner is assigned before the super() call, so the field is already set while the
        // superclass constructor runs.
        this.owner = accountCatalogPanel;
        super();
    }

    @Override
    public String toText(CodigoAgrupadorSatDto codigoAgrupadorSatDto) {
        return codigoAgrupadorSatDto.getCuenta();
    }
}
