/*
 * Maps one result-set row into a ProductoServicioSatDto. It implements Spring's RowMapper directly
 * instead of extending RowMapperBase, so no convertDate step is applied.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class ProductoServicioSatMapper implements RowMapper<ProductoServicioSatDto> {
  @SneakyThrows
  public ProductoServicioSatDto mapRow(ResultSet rs, int i) {
    ProductoServicioSatDto dto = new ProductoServicioSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setDescripcion(rs.getString("descripcion"));
    // getTimestamp keeps the time of day and the value is stored as the java.sql.Timestamp that
    // was read. An SQL NULL yields null.
    dto.setInicioVigencia(rs.getTimestamp("iniciovigencia"));
    dto.setTerminoVigencia(rs.getTimestamp("terminovigencia"));
    dto.setSimilares(rs.getString("similares"));
    return dto;
  }
}
