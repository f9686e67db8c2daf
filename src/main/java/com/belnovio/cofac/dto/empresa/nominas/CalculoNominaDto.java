/*
 * Holds one payroll run header: anio, periodo and periodicidad, the inicio to termino span with
 * its pago date, an empleados count, timbrado and total amounts, and isr and subsidio adjustment
 * flags.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CalculoNominaDto extends AbstractDto {
    int id;
    boolean ajusteIsr;
    boolean ajusteSubsidio;
    int anio;
    LocalDateTime creacion;
    String creador;
    int empleados;
    LocalDate inicio;
    LocalDate pago;
    String periodicidad;
    int periodo;
    LocalDate termino;
    BigDecimal timbrado;
    String tipo;
    BigDecimal total;
}
