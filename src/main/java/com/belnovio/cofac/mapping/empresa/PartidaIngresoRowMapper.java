/*
 * Converts one row of an income line-item query into a PartidaIngresoDto, covering product,
 * amounts and taxes as well as the optional third-party, property and movement links; mapRow
 * forwards to mapDto.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class PartidaIngresoRowMapper implements RowMapper<PartidaIngresoDto> {

  public PartidaIngresoRowMapper() {}

  @SneakyThrows
  public PartidaIngresoDto mapDto(ResultSet rs, int rowNum) {
    PartidaIngresoDto c = new PartidaIngresoDto();
    c.setId(rs.getInt("id"));
    c.setIngresoId(rs.getInt("ingresoId"));
    c.setCodigoSat(rs.getString("codigoSat"));
    c.setUnidadSat(rs.getString("unidadSat"));
    c.setCantidad(rs.getBigDecimal("cantidad"));
    c.setCodigo(rs.getString("codigo"));
    c.setUnidad(rs.getString("unidad"));
    c.setDescripcion(rs.getString("descripcion"));
    c.setComentarios(rs.getString("comentarios"));
    c.setCostoUnitario(rs.getBigDecimal("costoUnitario"));
    c.setDescuento(rs.getBigDecimal("descuento"));
    c.setImporte(rs.getBigDecimal("importe"));
    c.setObjetoImpuesto(rs.getString("objetoimpuesto"));
    c.setImpuestos(rs.getString("impuestos"));
    // These link ids read as 0 rather than null when the column is NULL, so callers see 0 for a
    // line with no tercero, inmueble or movimiento.
    c.setIeduId(rs.getInt("ieduId"));
    c.setTerceroId(rs.getInt("terceroId"));
    c.setTerceroRegimenFiscal(rs.getString("terceroRegimenFiscal"));
    c.setTerceroDomicilioId(rs.getInt("terceroDomicilioId"));
    c.setInmuebleId(rs.getInt("inmuebleId"));
    c.setInmueblePredial(rs.getString("inmueblePredial"));
    c.setMovimientoId(rs.getInt("movimientoId"));
    c.setVirtualId(rs.getInt("virtualId"));
    return c;
  }

  @Override
  public PartidaIngresoDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
