/*
 * Reads one row of a branch query into a SucursalDto holding the alias and the address parts;
 * mapRow forwards to mapDto for Spring.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.SucursalDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class SucursalRowMapper implements RowMapper<SucursalDto> {

  public SucursalRowMapper() {}

  @SneakyThrows
  public SucursalDto mapDto(ResultSet rs, int rowNum) {
    SucursalDto c = new SucursalDto();
    c.setId(rs.getInt("id"));
    c.setAlias(rs.getString("alias"));
    c.setCalle(rs.getString("calle"));
    c.setExterior(rs.getString("exterior"));
    c.setInterior(rs.getString("interior"));
    c.setColonia(rs.getString("colonia"));
    c.setLocalidad(rs.getString("localidad"));
    c.setReferencia(rs.getString("referencia"));
    c.setMunicipio(rs.getString("municipio"));
    c.setEstado(rs.getString("estado"));
    c.setPais(rs.getString("pais"));
    c.setCodigoPostal(rs.getString("codigoPostal"));
    return c;
  }

  @Override
  public SucursalDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
