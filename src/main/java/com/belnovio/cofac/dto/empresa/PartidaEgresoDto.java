/*
 * Expense line item built on CfdiPartidaDto. Besides the inherited line fields, it carries the
 * parent egreso's id, serie, folio, UUID, payment data, totals and persona.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PartidaEgresoDto extends CfdiPartidaDto {
    int egresoId;
    Date fechaExpedicion;
    String folio;
    String formaPago;
    String inmueblePredial;
    String metodoPago;
    int movimientoId;
    int personaId;
    String personaNombre;
    String personaRfc;
    String serie;
    String status;
    BigDecimal subtotal;
    String tipoComprobante;
    BigDecimal total;
    String uuid;
}
