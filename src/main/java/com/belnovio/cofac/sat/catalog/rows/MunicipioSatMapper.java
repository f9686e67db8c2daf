/*
 * Copies clave, estado and descripcion from one result-set row into a new MunicipioSatDto, the
 * same three columns LocalidadSatMapper reads. An SQL NULL becomes a null field.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.dto.global.cfdi.MunicipioSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class MunicipioSatMapper implements RowMapper<MunicipioSatDto> {
  @SneakyThrows
  public MunicipioSatDto mapRow(final ResultSet rs, final int i) {
    final MunicipioSatDto dto = new MunicipioSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setEstado(rs.getString("estado"));
    dto.setDescripcion(rs.getString("descripcion"));
    return dto;
  }
}
