/*
 * Converts one vacation-entitlement row into a VacacionesDto. The row holds employee and person
 * keys, version and year, the table name, the anniversary date and seniority, and day counts for
 * vacation and for the bonus. mapRow forwards to mapVacaciones, and the anniversary date goes
 * through convertDate from RowMapperBase.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import lombok.val;

public class VacacionesMapper extends RowMapperBase<VacacionesDto> {

  @SneakyThrows
  public VacacionesDto mapVacaciones(ResultSet rs, int rowNum) {
    val result = new VacacionesDto();
    result.setId(rs.getInt("id"));
    result.setEmpleadoId(rs.getInt("empleadoId"));
    result.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    result.setPersonaId(rs.getInt("personaId"));
    result.setPersonaNombre(rs.getString("personaNombre"));
    result.setVersion(rs.getInt("version"));
    result.setAnio(rs.getInt("anio"));
    result.setTabla(rs.getString("tabla"));
    result.setFechaAniversario(convertDate(rs.getDate("fechaAniversario")));
    result.setAntiguedadAniversario(rs.getInt("antiguedadAniversario"));
    // Whole-day counts use getInt, which yields 0 on SQL NULL, while accrued and paid days are
    // BigDecimal and stay null.
    result.setDiasVacaciones(rs.getInt("diasVacaciones"));
    result.setDiasTranscurridos(rs.getInt("diasTranscurridos"));
    result.setDiasDevengados(rs.getBigDecimal("diasDevengados"));
    result.setDiasPagados(rs.getBigDecimal("diasPagados"));
    result.setPrima(rs.getBigDecimal("prima"));
    // JDBC matches column labels case-insensitively, so this lowercase label resolves the same
    // column as diasDevengadosPrima.
    result.setDiasDevengadosPrima(rs.getBigDecimal("diasdevengadosprima"));
    result.setDiasPagadosPrima(rs.getBigDecimal("diasPagadosPrima"));
    // A SQL NULL completion flag reads as false.
    result.setCompletado(rs.getBoolean("completado"));
    return result;
  }

  @Override
  public VacacionesDto mapRow(ResultSet rs, int rowNum) {
    return mapVacaciones(rs, rowNum);
  }
}
