/*
 * Renders a SAT unit of measure as its key and name joined by " - ", so key KGM with name
 * Kilogramo gives "KGM - Kilogramo".
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;

class UnidadMedidaSatFormatter implements TextFormatter {
	final ItemDialog owner;
	UnidadMedidaSatFormatter(ItemDialog owner) {
		this.owner=owner;
	}
	public String formatUnidad(UnidadMedidaSatDto unidad) {
		return unidad.getClave()+" - "+unidad.getNombre();
	}
	@Override
	public String text(Object value) {
		// The value must be a UnidadMedidaSatDto: any other type throws ClassCastException, and
		// null fails in formatUnidad.
		return formatUnidad((UnidadMedidaSatDto)value);
	}
}
