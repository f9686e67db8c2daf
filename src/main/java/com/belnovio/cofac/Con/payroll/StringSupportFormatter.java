/*
 * Supplies the text for StringDtoSupport items as their valor.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.ui.TextProvider;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class StringSupportFormatter implements TextProvider{
	final SubcontratacionDialog owner;
	
	public String formatValor(StringDtoSupport value) { 
		return value.getValor(); 
	}

	@Override
	public String text(Object value) {
		// Any other type throws ClassCastException at this cast.
		return formatValor((StringDtoSupport) value);
	}
}
