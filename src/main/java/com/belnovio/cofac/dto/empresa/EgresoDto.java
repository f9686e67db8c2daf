/*
 * Mutable view of one expense CFDI. It carries header data such as serie, folio, dates, payment
 * terms and amounts, along with the persona involved and its cancellation and status fields.
 * Accounting data is kept as a JSON object.
 */
package com.belnovio.cofac.dto.empresa;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import org.json.JSONObject;

@Getter
@Setter
public class EgresoDto extends AbstractDto {
    int id;
    int cancelacionId;
    String condicionesPago;
    JSONObject contabilidad;
    String cuentaPago;
    BigDecimal descuento;
    int egresoOriginalId;
    String exportacion;
    String extra;
    Date fechaCancelacion;
    Date fechaExpedicion;
    String folio;
    String formaPago;
    boolean ignorar;
    /**
     * Taxes are held twice, as the impuestos string and as impuestosMap. Nothing here keeps the
     * two in step, so setting one leaves the other unchanged.
     */
    String impuestos;
    Map<String, BigDecimal> impuestosMap;
    String lugarExpedicion;
    String metodoPago;
    String modalidad;
    String moneda;
    String motivoDescuento;
    String numeroAprobacion;
    int personaId;
    String personaNombre;
    String personaRfc;
    String rfReceptor;
    String serie;
    String status;
    String statusBanco;
    BigDecimal subtotal;
    BigDecimal tipoCambio;
    String tipoComprobante;
    String tipoDocumento;
    BigDecimal total;
    String uso;
    String uuid;
    int xmlId;
}
