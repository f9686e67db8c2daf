/*
 * Gives the inherited NaturalOrderComparator base the account's cuenta string as the text for each
 * CuentaContableDto; a null value throws NullPointerException.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

final class CuentaContableLabelProvider extends NaturalOrderComparator<CuentaContableDto> {
	@Override
	public String toText(final CuentaContableDto value) {
		return value.getCuenta();
	}
}
