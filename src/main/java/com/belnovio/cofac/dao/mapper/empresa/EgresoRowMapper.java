/*
 * Despite its name, this mapper builds ImpuestoDto objects from tax catalog rows. mapRow forwards
 * to mapDto, and @SneakyThrows lets SQLException pass without a throws clause.
 */
package com.belnovio.cofac.dao.mapper.empresa;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads a row of the company's tax catalog (table impuesto).
 */
public class EgresoRowMapper implements RowMapper<ImpuestoDto> {

  public EgresoRowMapper() {}

  @SneakyThrows
  public ImpuestoDto mapDto(ResultSet rs, int rowNum) {
    ImpuestoDto c = new ImpuestoDto();
    c.setCategoria(rs.getString("categoria"));
    c.setNombreUnico(rs.getString("nombreUnico"));
    c.setSiglas(rs.getString("siglas"));
    c.setDescripcion(rs.getString("descripcion"));
    // getInt and getBigDecimal differ on NULL: a NULL posicion reads as 0, while a NULL porcentaje
    // stays null.
    c.setPosicion(rs.getInt("posicion"));
    c.setPorcentaje(rs.getBigDecimal("porcentaje"));
    // Each boolean flag reads as false when its column is NULL.
    c.setAplicaFisica(rs.getBoolean("aplicafisica"));
    c.setAplicaMoral(rs.getBoolean("aplicamoral"));
    c.setTipo(rs.getString("tipo"));
    c.setLocal(rs.getBoolean("local"));
    c.setDependeDe(rs.getString("dependede"));
    c.setPredeterminadoEnPartidas(rs.getBoolean("predeterminadoEnPartidas"));
    return c;
  }

  @Override
  public ImpuestoDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
