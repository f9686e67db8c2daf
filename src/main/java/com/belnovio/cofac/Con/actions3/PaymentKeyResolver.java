/*
 * Natural-order comparator for payment movements. toText turns each movement into the label that
 * CfdiReportUtils.buildDocumentLabel builds from the paid income document's series, folio and
 * UUID, and the superclass orders movements by those texts.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util2.CfdiReportUtils;

class PaymentKeyResolver extends NaturalOrderComparator<MovimientoPagoIngresoDto> {
    final IngresosEmitidosPanel panel;

    PaymentKeyResolver(IngresosEmitidosPanel panel) {
        this.panel = panel;
    }

    @Override
    public String toText(MovimientoPagoIngresoDto obj) { return CfdiReportUtils.buildDocumentLabel(obj.getIngresoSerie(), obj.getIngresoFolio(), obj.getIngresoUuid()); }
}
