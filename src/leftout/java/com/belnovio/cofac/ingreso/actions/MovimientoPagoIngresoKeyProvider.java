/*
 * Key provider for payment movements: each MovimientoPagoIngresoDto is keyed by the folio text
 * that CurrencyUtils.formatFolio builds from the related income's serie, folio and UUID.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.util.providers.AbstractCodeTextProvider;

class MovimientoPagoIngresoKeyProvider extends AbstractCodeTextProvider<MovimientoPagoIngresoDto> {

	final IngresoFacturasPanel owner;
	
	MovimientoPagoIngresoKeyProvider(IngresoFacturasPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public String keyOf(MovimientoPagoIngresoDto o) {
		return CurrencyUtils.formatFolio(o.getIngresoSerie(), o.getIngresoFolio(), o.getIngresoUuid());
	}

}
