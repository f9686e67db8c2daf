/*
 * mapRow only delegates to the public mapDto, so a subclass can call mapDto for these columns and
 * then set its own on the same dto. Quantity and money columns are read as BigDecimal, keeping
 * their scale and staying null when null; impuestos and the SAT codes stay raw strings.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads the line columns of partidaegreso. PartidaEgresoRowMapper builds on this mapper, so any
 * query it runs must also select every column read here.
 */
public class PartidaEgresoBaseRowMapper implements RowMapper<PartidaEgresoDto> {

  public PartidaEgresoBaseRowMapper() {}

  @SneakyThrows
  public PartidaEgresoDto mapDto(ResultSet rs, int rowNum) {
    PartidaEgresoDto c = new PartidaEgresoDto();
    c.setId(rs.getInt("id"));
    c.setEgresoId(rs.getInt("egresoId"));
    c.setCodigoSat(rs.getString("codigoSat"));
    c.setUnidadSat(rs.getString("unidadSat"));
    c.setCodigo(rs.getString("codigo"));
    c.setCantidad(rs.getBigDecimal("cantidad"));
    c.setUnidad(rs.getString("unidad"));
    c.setDescripcion(rs.getString("descripcion"));
    c.setCostoUnitario(rs.getBigDecimal("costoUnitario"));
    c.setImporte(rs.getBigDecimal("importe"));
    c.setDescuento(rs.getBigDecimal("descuento"));
    c.setObjetoImpuesto(rs.getString("objetoimpuesto"));
    c.setImpuestos(rs.getString("impuestos"));
    c.setInmueblePredial(rs.getString("inmueblePredial"));
    // A null movimientoId reads 0, the same as the other int ids here.
    c.setMovimientoId(rs.getInt("movimientoId"));
    return c;
  }

  @Override
  public PartidaEgresoDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
