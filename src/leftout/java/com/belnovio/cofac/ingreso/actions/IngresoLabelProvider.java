/*
 * Text provider that turns an IngresoDto into its display text by returning the folio formatted by
 * CurrencyUtils.formatFolio.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.AppHelpers.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;

class IngresoLabelProvider extends AbstractCodeTextProvider<IngresoDto> {

	final IngresoFacturasPanel servicio;

	IngresoLabelProvider(final IngresoFacturasPanel servicio) {
		this.servicio = servicio;
	}

	@Override
	public String getText(final IngresoDto dto) {
		return CurrencyUtils.formatFolio(dto);
	}
}
