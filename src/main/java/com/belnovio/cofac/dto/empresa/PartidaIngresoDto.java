/*
 * Income line item built on CfdiPartidaDto. It also carries the parent ingreso's header fields,
 * the persona, an optional third party, a property and education-complement data.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.cofac.dto.empresa.cfdi.iedu.IeduDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PartidaIngresoDto extends CfdiPartidaDto {
    String comentarios;
    Date fechaExpedicion;
    String folio;
    String formaPago;
    /**
     * ieduDto and ieduId are separate fields, so setting one does not change the other. ieduDto
     * stays null until it is assigned.
     */
    IeduDto ieduDto;
    int ieduId;
    int ingresoId;
    int inmuebleId;
    String inmueblePredial;
    String metodoPago;
    int movimientoId;
    int personaId;
    String personaNombre;
    String personaRfc;
    String serie;
    String status;
    BigDecimal subtotal;
    int terceroDomicilioId;
    int terceroId;
    String terceroNombre;
    String terceroRegimenFiscal;
    String terceroRfc;
    String tipoComprobante;
    BigDecimal total;
    String uuid;
    int virtualId;
}
