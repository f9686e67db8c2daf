/*
 * Fixed asset record. It covers acquisition and the moi amount, accounting and fiscal
 * depreciation, and inflation adjustment. It also holds the linked payment and the disposal data
 * with its poliza.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ActivoFijoDto extends AbstractDto {
    int id;
    String alias;
    String aplicaPara;
    BigDecimal deduccionInmediata;
    String deducible;
    /**
     * Accounting and fiscal depreciation are kept apart, each with an annual and a monthly amount.
     * Nothing here derives the monthly amount from the annual one.
     */
    BigDecimal depreciacionAnualContable;
    BigDecimal depreciacionAnualFiscal;
    BigDecimal depreciacionMensualContable;
    BigDecimal depreciacionMensualFiscal;
    String descripcion;
    Date fechaAdquisicion;
    Date fechaBaja;
    Date finDepreciacion;
    String folio;
    int inflacionId;
    BigDecimal inflacionMonto;
    Date inicioDepreciacion;
    BigDecimal inpcAdquisicion;
    String marca;
    String modelo;
    BigDecimal moi;
    String motivoBaja;
    String observaciones;
    int pagoId;
    BigDecimal pagoMonto;
    String polizaBaja;
    int polizaBajaId;
    BigDecimal porcentajeDepreciacion;
    String serie;
    String status;
    String tipoBien;
    BigDecimal topeFiscal;
}
