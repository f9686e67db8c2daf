/*
 * Holds one nomina's payment span from fechaInicialPago to fechaFinalPago with fechaPago,
 * diasPagados, antiguedad and salary bases, plus registroPatronal and tipo.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NominaDto extends AbstractDto {
    int id;
    BigDecimal antiguedad;
    BigDecimal diasPagados;
    LocalDate fechaFinalPago;
    LocalDate fechaInicialPago;
    LocalDate fechaPago;
    String registroPatronal;
    BigDecimal salarioBaseCotizacion;
    BigDecimal salarioDiarioIntegrado;
    String tipo;
}
