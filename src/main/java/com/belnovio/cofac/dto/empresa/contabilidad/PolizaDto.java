/*
 * Accounting poliza header: its number, type, period and ejercicio, its currency and method, and
 * its total charges and credits.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolizaDto extends AbstractDto {
    int id;
    String claveMetodo;
    String codigoMoneda;
    String concepto;
    String descripcionMetodo;
    String descripcionMoneda;
    int ejercicio;
    Date fecha;
    Date fechaModificacion;
    int numero;
    int periodo;
    int tipo;
    BigDecimal tipoCambio;
    String tipoString;
    /**
     * Both totals are plain fields, and nothing here checks that totalCargo equals totalAbono.
     */
    BigDecimal totalAbono;
    BigDecimal totalCargo;
}
