/*
 * Maps one result-set row into a ProductoServicioCartaPorteSatDto. It copies clave, descripcion,
 * similares and peligroso as strings and passes both vigencia dates through the convertDate
 * inherited from RowMapperBase.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.ProductoServicioCartaPorteSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class ProductoServicioCartaPorteSatMapper extends RowMapperBase<ProductoServicioCartaPorteSatDto> {

  @Override
  @SneakyThrows
  public ProductoServicioCartaPorteSatDto mapRow(ResultSet rs, int i) {
    ProductoServicioCartaPorteSatDto dto = new ProductoServicioCartaPorteSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setDescripcion(rs.getString("descripcion"));
    dto.setSimilares(rs.getString("similares"));
    // peligroso is taken as text, so whatever flag value the column stores reaches the DTO
    // unchanged.
    dto.setPeligroso(rs.getString("peligroso"));
    dto.setInicioVigencia(convertDate(rs.getDate("iniciovigencia")));
    dto.setTerminoVigencia(convertDate(rs.getDate("terminovigencia")));
    return dto;
  }
}
