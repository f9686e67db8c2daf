/*
 * Maps one JDBC result row to a trailer-subtype DTO holding a key, a name and validity dates.
 * mapRow delegates to mapRecord, whose SQLExceptions SneakyThrows rethrows unchecked.
 */
package com.belnovio.cofac.rowmapper.cfdi;

import com.belnovio.cofac.dto.global.cfdi.SubtipoRemolqueSatDto;
import com.belnovio.common.util.LocalDateUtils;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class TrailerSubtypeRowMapper implements RowMapper<SubtipoRemolqueSatDto> {

  @lombok.SneakyThrows
  public SubtipoRemolqueSatDto mapRecord(ResultSet rs, int rowNum) {
    final SubtipoRemolqueSatDto dto = new SubtipoRemolqueSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setNombre(rs.getString("nombre"));
    // Validity dates come through getDate, which is null for SQL NULL, and then through
    // toLocalDateSafe.
    dto.setInicioVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("iniciovigencia")));
    dto.setTerminoVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("terminovigencia")));
    return dto;
  }

  @Override
  public SubtipoRemolqueSatDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
