/*
 * Maps one JDBC result row to a station DTO, reading the key, description, transport key,
 * nationality, IATA designator, rail line and validity dates by column label. mapRow delegates to
 * mapRecord.
 */
package com.belnovio.cofac.rowmapper.cfdi;

import com.belnovio.cofac.dto.global.cfdi.EstacionSatDto;
import com.belnovio.common.util.LocalDateUtils;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class StationRowMapper implements RowMapper<EstacionSatDto> {

  @lombok.SneakyThrows
  public EstacionSatDto mapRecord(ResultSet rs, int rowNum) {
    final EstacionSatDto dto = new EstacionSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setDescripcion(rs.getString("descripcion"));
    // Mixed-case labels such as claveTransporte resolve because JDBC matches column labels
    // case-insensitively.
    dto.setClaveTransporte(rs.getString("claveTransporte"));
    dto.setNacionalidad(rs.getString("nacionalidad"));
    dto.setDesignadorIata(rs.getString("designadorIata"));
    dto.setLineaFerrea(rs.getString("lineaFerrea"));
    // getDate yields null for a SQL NULL date, and toLocalDateSafe converts the value for both
    // validity bounds.
    dto.setInicioVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("iniciovigencia")));
    dto.setTerminoVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("terminovigencia")));
    return dto;
  }

  @Override
  public EstacionSatDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
