/*
 * Gives NaturalOrderComparator the text it compares for a payment movement: a label built from the
 * egreso's serie, folio and UUID, so movements sort by that label.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util2.CfdiReportUtils;

class EgresoKeyFormatter extends NaturalOrderComparator<MovimientoPagoEgresoDto> {
	final ComprobantesRecibidosPanel owner;

	EgresoKeyFormatter(ComprobantesRecibidosPanel owner) {
		this.owner = owner;
	}

	@Override
	public String toText(MovimientoPagoEgresoDto target) {
		return CfdiReportUtils.buildDocumentLabel(target.getEgresoSerie(), target.getEgresoFolio(),
				target.getEgresoUuid());
	}
}
