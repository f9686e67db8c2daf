/*
 * Holds one employee's vacation report row with per-year entries in anios; numero is an Integer
 * and can be null, unlike id and version.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.common.dto.AbstractDto;
import java.time.LocalDate;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VacacionesReporteDto extends AbstractDto {
    int id;
    List<VacacionesAnioReporteDto> anios;
    String curp;
    String departamento;
    LocalDate fechaBaja;
    LocalDate fechaIngreso;
    String imss;
    String nombre;
    Integer numero;
    String periodicidad;
    String rfc;
    String status;
    int version;
}
