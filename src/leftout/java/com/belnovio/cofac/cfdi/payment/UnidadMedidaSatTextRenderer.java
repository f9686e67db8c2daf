/*
 * Formats a SAT unit of measure as its key and name joined by " - ". For example, clave "A" and
 * nombre "B" give "A - B".
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.accountpicker.TextFormatter;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;

class UnidadMedidaSatTextRenderer implements TextFormatter
{
	final InvoiceItemDialog owner;

	UnidadMedidaSatTextRenderer(InvoiceItemDialog owner)
	{
		this.owner = owner;
	}

	public String formatUnidadMedida(UnidadMedidaSatDto unidadMedida) {
		return unidadMedida.getClave() + " - " + unidadMedida.getNombre();
	}

	@Override
	public String text(Object value) {
		// Each value must be a UnidadMedidaSatDto. Other types throw ClassCastException, and null
		// throws NullPointerException in formatUnidadMedida.
		return formatUnidadMedida((UnidadMedidaSatDto) value);
	}
}
