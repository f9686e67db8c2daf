/*
 * Maps one JDBC result row to a postal-code DTO. It copies the code and the state, municipality
 * and locality keys as strings, and mapRow delegates to mapRecord.
 */
package com.belnovio.cofac.rowmapper.cfdi;

import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class PostalCodeRowMapper implements RowMapper<CodigoPostalSatDto> {

  /**
   * SneakyThrows passes any SQLException from the getters up unchecked.
   */
  @lombok.SneakyThrows
  public CodigoPostalSatDto mapRecord(ResultSet rs, int rowNum) {
    final CodigoPostalSatDto dto = new CodigoPostalSatDto();
    dto.setCodigo(rs.getString("codigo"));
    dto.setClaveEstado(rs.getString("claveestado"));
    dto.setClaveMunicipio(rs.getString("clavemunicipio"));
    dto.setClaveLocalidad(rs.getString("clavelocalidad"));
    return dto;
  }

  @Override
  public CodigoPostalSatDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
