/*
 * Holds a summary row for one employee: identity fields, a dias count and a map from String keys
 * to BigDecimal values; unlike AsistenciaReporteDto it has no id.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AsistenciaReporteSupport implements Serializable {
    String departamento;
    int dias;
    LocalDate fechaBaja;
    LocalDate fechaIngreso;
    String imss;
    Map<String, BigDecimal> map;
    String nombre;
    int numero;
    String periodicidad;
    String status;
}
