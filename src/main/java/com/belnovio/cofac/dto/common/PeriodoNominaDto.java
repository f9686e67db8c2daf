/*
 * Describes one payroll period by year, bimester, month and period number, bounded by the inicio
 * and termino dates.
 */
package com.belnovio.cofac.dto.common;

import java.io.Serializable;
import java.time.LocalDate;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PeriodoNominaDto implements Serializable {
    int anio;
    int bimestre;
    LocalDate inicio;
    int mes;
    String mesString;
    String periodicidad;
    int periodo;
    LocalDate termino;
}
