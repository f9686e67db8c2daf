/*
 * Copies clave, estado and descripcion from one result-set row into a fresh LocalidadSatDto for
 * Spring JDBC. A missing column raises an SQLException that @SneakyThrows rethrows unchecked.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.dto.global.cfdi.LocalidadSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class LocalidadSatMapper implements RowMapper<LocalidadSatDto> {
  @SneakyThrows
  public LocalidadSatDto mapRow(final ResultSet rs, final int i) {
    final LocalidadSatDto dto = new LocalidadSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setEstado(rs.getString("estado"));
    dto.setDescripcion(rs.getString("descripcion"));
    return dto;
  }
}
