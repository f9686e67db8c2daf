/*
 * Copies the clave, codigoPostal and nombre columns of one result-set row into a new
 * ColoniaSatDto. An SQL NULL in any of them becomes a null field.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.dto.global.cfdi.ColoniaSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class ColoniaSatMapper implements RowMapper<ColoniaSatDto> {
  @SneakyThrows
  public ColoniaSatDto mapRow(final ResultSet rs, final int i) {
    final ColoniaSatDto dto = new ColoniaSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setCodigoPostal(rs.getString("codigoPostal"));
    dto.setNombre(rs.getString("nombre"));
    return dto;
  }
}
