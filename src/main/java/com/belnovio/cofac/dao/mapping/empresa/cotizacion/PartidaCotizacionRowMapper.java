/*
 * Builds a PartidaCotizacionDto per quotation line. mapRow forwards to mapDto, and @SneakyThrows
 * lets SQLException escape without a throws clause.
 */
package com.belnovio.cofac.dao.mapping.empresa.cotizacion;

import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads a line of a quotation (table partidacotizacion).
 */
public class PartidaCotizacionRowMapper implements RowMapper<PartidaCotizacionDto> {

  public PartidaCotizacionRowMapper() {}

  @SneakyThrows
  public PartidaCotizacionDto mapDto(ResultSet rs, int rowNum) {
    PartidaCotizacionDto c = new PartidaCotizacionDto();
    c.setId(rs.getInt("id"));
    c.setCodigo(rs.getString("codigo"));
    c.setUnidad(rs.getString("unidad"));
    c.setDescripcion(rs.getString("descripcion"));
    // The amounts are read as stored and never recomputed here, so importe, descuento and total
    // are only as consistent as the row. NULL amounts stay null.
    c.setCantidad(rs.getBigDecimal("cantidad"));
    c.setPrecio(rs.getBigDecimal("precio"));
    c.setImporte(rs.getBigDecimal("importe"));
    c.setDescuento(rs.getBigDecimal("descuento"));
    c.setTotal(rs.getBigDecimal("total"));
    // The taxes stay a raw JSON string; nothing here parses or checks it.
    c.setImpuestosJson(rs.getString("impuestosjson"));
    c.setComentarios(rs.getString("comentarios"));
    return c;
  }

  @Override
  public PartidaCotizacionDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
