/*
 * Comparator for SAT grouping codes that hands each code's getCuenta value to
 * NaturalOrderComparator as the text to order by.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class SatAccountCodeProvider extends NaturalOrderComparator<CodigoAgrupadorSatDto> {
	SatAccountCodeProvider(AccountCatalogPanel panel) {
		this.panel=panel;
		super() ;
	}
	
	final AccountCatalogPanel panel;
	@Override
	public String toText(CodigoAgrupadorSatDto o) {
		return o.getCuenta();
	}
}
