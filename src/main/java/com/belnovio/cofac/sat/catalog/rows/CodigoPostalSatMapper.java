/*
 * Builds a CodigoPostalSatDto from one result-set row, copying four text columns as strings and
 * three as ints. Any SQLException is rethrown unchecked by @SneakyThrows.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.dto.global.cfdi.CodigoPostalSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CodigoPostalSatMapper implements RowMapper<CodigoPostalSatDto> {
  @SneakyThrows
  public CodigoPostalSatDto mapRow(final ResultSet rs, final int i) {
    final CodigoPostalSatDto dto = new CodigoPostalSatDto();
    dto.setCodigo(rs.getString("codigo"));
    dto.setClaveEstado(rs.getString("claveestado"));
    dto.setClaveMunicipio(rs.getString("clavemunicipio"));
    dto.setClaveLocalidad(rs.getString("clavelocalidad"));
    // getInt returns 0 for SQL NULL, so eff, dhv and dhi cannot tell NULL apart from zero.
    dto.setEff(rs.getInt("eff"));
    dto.setDhv(rs.getInt("dhv"));
    dto.setDhi(rs.getInt("dhi"));
    return dto;
  }
}
