/*
 * Reads one vacation-record row into a RegistroVacacionesDto, using the same columns and steps as
 * the settlement-record mapper. The row holds concept data, the SAT key and exempt and taxed
 * amounts tied to a calculation id. mapRow forwards to mapRegistroVacaciones.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.RegistroVacacionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import lombok.val;

import org.springframework.jdbc.core.RowMapper;

public class RegistroVacacionesMapper implements RowMapper<RegistroVacacionesDto> {

  @SneakyThrows
  public RegistroVacacionesDto mapRegistroVacaciones(ResultSet rs, int rowNum) {
    val result = new RegistroVacacionesDto();
    result.setId(rs.getInt("id"));
    result.setCalculoId(rs.getInt("calculoId"));
    result.setConcepto(rs.getString("concepto"));
    result.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
    result.setConceptoTipo(rs.getString("conceptoTipo"));
    result.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
    result.setConceptoSatClave(rs.getString("conceptoSatClave"));
    // Both amounts are BigDecimal and null when the column is SQL NULL, so callers summing them
    // must handle null.
    result.setImporteExento(rs.getBigDecimal("importeExento"));
    result.setImporteGravado(rs.getBigDecimal("importeGravado"));
    return result;
  }

  @Override
  public RegistroVacacionesDto mapRow(ResultSet rs, int rowNum) {
    return mapRegistroVacaciones(rs, rowNum);
  }
}
