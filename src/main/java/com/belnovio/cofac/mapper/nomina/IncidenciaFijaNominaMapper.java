/*
 * Turns one row of a fixed-payroll-incidence query into an IncidenciaFijaNominaDto, reading each
 * column by its label. Spring's row mapping calls mapRow once per row, and mapRow passes the row
 * to mapIncidenciaFija. The creation and cancellation timestamps go through the convertTimestamp
 * helper inherited from RowMapperBase.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import lombok.val;

public class IncidenciaFijaNominaMapper extends RowMapperBase<IncidenciaFijaNominaDto> {

  @SneakyThrows
  public IncidenciaFijaNominaDto mapIncidenciaFija(ResultSet rs, int rowNum) {
    val result = new IncidenciaFijaNominaDto();
    // getInt yields 0 for a SQL NULL, so a missing id reads the same as id 0; the same holds for
    // every integer column below.
    result.setId(rs.getInt("id"));
    result.setCreacion(convertTimestamp(rs.getTimestamp("creacion")));
    result.setCreador(rs.getString("creador"));
    result.setEmpleadoId(rs.getInt("empleadoId"));
    result.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    result.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
    result.setPersonaId(rs.getInt("personaId"));
    result.setPersonaNombre(rs.getString("personaNombre"));
    result.setConcepto(rs.getString("concepto"));
    result.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
    result.setConceptoTipo(rs.getString("conceptoTipo"));
    // getBoolean maps SQL NULL to false, so an absent flag reads as not virtual.
    result.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
    result.setAnio(rs.getInt("anio"));
    result.setPeriodoInicial(rs.getInt("periodoInicial"));
    result.setPeriodoFinal(rs.getInt("periodoFinal"));
    result.setValor(rs.getBigDecimal("valor"));
    result.setDeshabilitada(rs.getBoolean("deshabilitada"));
    result.setCancelacion(convertTimestamp(rs.getTimestamp("cancelacion")));
    result.setCancelador(rs.getString("cancelador"));
    return result;
  }

  @Override
  public IncidenciaFijaNominaDto mapRow(ResultSet rs, int rowNum) {
    return mapIncidenciaFija(rs, rowNum);
  }
}
