/*
 * Extends PolizaMovimientoDto with header fields prefixed poliza, so one row carries both the
 * movement line and its poliza's data.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolizaMovimientoConsultaDto extends PolizaMovimientoDto {
    String polizaConcepto;
    int polizaEjercicio;
    Date polizaFecha;
    int polizaNumero;
    int polizaPeriodo;
    int polizaTipo;
    String polizaTipoString;
}
