/*
 * Adapts account DTOs to the natural-order comparator by giving it each account's getCuenta()
 * text, so accounts are ordered by that code.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;

class AccountCodeExtractor extends NaturalOrderComparator<CuentaContableDto> {
	final PolizaListPanel owner;

	AccountCodeExtractor(final PolizaListPanel owner) {
		this.owner = owner;
	}

	@Override
	public String toText(final CuentaContableDto object) {
		return object.getCuenta();
	}
}
