/*
 * Turns a currency value into its code for a component that needs text. text casts its argument to
 * MonedaDto, so passing any other type throws ClassCastException.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.ui.TextProvider;

class CurrencyTextFormatter implements TextProvider {

	final BankAccountDialog owner;
	
	CurrencyTextFormatter(BankAccountDialog owner) {
		this.owner = owner;
	}

	public String formatCodigo(MonedaDto value) {
		return value.getCodigo();
	}

	@Override
	public String text(Object value) {
		return formatCodigo((MonedaDto)value);
	}
}
