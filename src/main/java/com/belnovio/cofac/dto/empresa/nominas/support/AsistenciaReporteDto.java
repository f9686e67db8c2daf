/*
 * Holds one employee's asistencia report row: identity fields plus asisMap of String values and
 * teMap of BigDecimal values, both keyed by two Integer levels and null until set.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AsistenciaReporteDto extends AbstractDto {
    int id;
    Map<Integer, Map<Integer, String>> asisMap;
    String curp;
    String departamento;
    LocalDate fechaBaja;
    LocalDate fechaIngreso;
    String imss;
    String nombre;
    int numero;
    String periodicidad;
    String rfc;
    String status;
    Map<Integer, Map<Integer, BigDecimal>> teMap;
}
