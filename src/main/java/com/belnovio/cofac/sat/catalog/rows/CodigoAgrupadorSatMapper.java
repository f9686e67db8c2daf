/*
 * Turns one result-set row into a new CodigoAgrupadorSatDto for Spring JDBC by copying five
 * columns by label. If any label is missing from the query, the SQLException is rethrown unchecked
 * through @SneakyThrows.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CodigoAgrupadorSatMapper implements RowMapper<CodigoAgrupadorSatDto> {
  @SneakyThrows
  public CodigoAgrupadorSatDto mapRow(final ResultSet rs, final int i) {
    final CodigoAgrupadorSatDto dto = new CodigoAgrupadorSatDto();
    dto.setCuenta(rs.getString("cuenta"));
    dto.setNombre(rs.getString("nombre"));
    // getInt returns 0 when nivel is SQL NULL, so a missing level reads as 0.
    dto.setNivel(rs.getInt("nivel"));
    dto.setSubcuentaDe(rs.getString("subcuentaDe"));
    dto.setSubcuentaDeNombre(rs.getString("subcuentaDeNombre"));
    return dto;
  }
}
