/*
 * Maps one JDBC result row to a weight-unit DTO with key, name, description, symbol, flag and
 * validity dates. mapRow delegates to mapRecord, and SneakyThrows rethrows SQLExceptions
 * unchecked.
 */
package com.belnovio.cofac.rowmapper.cfdi;

import com.belnovio.cofac.dto.global.cfdi.UnidadPesoSatDto;
import com.belnovio.common.util.LocalDateUtils;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class WeightUnitRowMapper implements RowMapper<UnidadPesoSatDto> {

  @lombok.SneakyThrows
  public UnidadPesoSatDto mapRecord(ResultSet rs, int rowNum) {
    final UnidadPesoSatDto dto = new UnidadPesoSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setNombre(rs.getString("nombre"));
    dto.setDescripcion(rs.getString("descripcion"));
    dto.setSimbolo(rs.getString("simbolo"));
    // The flag column is copied as the raw string, without conversion.
    dto.setBandera(rs.getString("bandera"));
    // getDate gives null for SQL NULL, and toLocalDateSafe converts the value for the start and
    // end of validity.
    dto.setInicioVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("iniciovigencia")));
    dto.setTerminoVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("terminovigencia")));
    return dto;
  }

  @Override
  public UnidadPesoSatDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
