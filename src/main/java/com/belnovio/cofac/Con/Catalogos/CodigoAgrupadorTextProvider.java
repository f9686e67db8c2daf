/*
 * Gives NaturalOrderComparator the account string of each SAT grouping code as its text; the
 * AccountDialog reference is stored but not read here.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class CodigoAgrupadorTextProvider extends NaturalOrderComparator<CodigoAgrupadorSatDto> {

    final AccountDialog parent;

    CodigoAgrupadorTextProvider(AccountDialog parent) {
        this.parent = parent;
    }

    @Override
    public String toText(CodigoAgrupadorSatDto item) {
        return item.getCuenta();
    }
}
