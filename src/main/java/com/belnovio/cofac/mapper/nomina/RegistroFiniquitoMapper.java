/*
 * Reads one settlement-record row into a RegistroFiniquitoDto. The row holds the concept code with
 * its description, type, virtual flag and SAT key, plus exempt and taxed amounts tied to a
 * calculation id. mapRow forwards each row to mapRegistroFiniquito, and @SneakyThrows lets any
 * SQLException pass unchecked.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import lombok.val;

import org.springframework.jdbc.core.RowMapper;

public class RegistroFiniquitoMapper implements RowMapper<RegistroFiniquitoDto> {

  @SneakyThrows
  public RegistroFiniquitoDto mapRegistroFiniquito(ResultSet rs, int rowNum) {
    val result = new RegistroFiniquitoDto();
    result.setId(rs.getInt("id"));
    result.setCalculoId(rs.getInt("calculoId"));
    result.setConcepto(rs.getString("concepto"));
    result.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
    result.setConceptoTipo(rs.getString("conceptoTipo"));
    // A SQL NULL flag reads as false.
    result.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
    result.setConceptoSatClave(rs.getString("conceptoSatClave"));
    result.setImporteExento(rs.getBigDecimal("importeExento"));
    result.setImporteGravado(rs.getBigDecimal("importeGravado"));
    return result;
  }

  @Override
  public RegistroFiniquitoDto mapRow(ResultSet rs, int rowNum) {
    return mapRegistroFiniquito(rs, rowNum);
  }
}
