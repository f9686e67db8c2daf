/*
 * Maps one JDBC result row to a carta-porte product/service DTO. mapRow delegates to mapRecord,
 * which copies the key, description, similar-items text, hazard flag and validity dates by column
 * label.
 */
package com.belnovio.cofac.rowmapper.cfdi;

import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;
import com.belnovio.common.util.LocalDateUtils;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class DangerousProductRowMapper implements RowMapper<ProductoServicioCartaPorteSatDto> {

  /**
   * SneakyThrows rethrows any SQLException from the getters unchecked, which matches the mapRow
   * signature and its lack of a throws clause.
   */
  @lombok.SneakyThrows
  public ProductoServicioCartaPorteSatDto mapRecord(ResultSet rs, int rowNum) {
    final ProductoServicioCartaPorteSatDto dto = new ProductoServicioCartaPorteSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setDescripcion(rs.getString("descripcion"));
    dto.setSimilares(rs.getString("similares"));
    // The hazard flag is kept as the raw column string and is not parsed into a boolean.
    dto.setPeligroso(rs.getString("peligroso"));
    // Validity dates are read with getDate, which gives null for SQL NULL, and converted with
    // toLocalDateSafe.
    dto.setInicioVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("iniciovigencia")));
    dto.setTerminoVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("terminovigencia")));
    return dto;
  }

  @Override
  public ProductoServicioCartaPorteSatDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
