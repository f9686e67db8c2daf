/*
 * Maps a line item of an expense receipt together with fields of its parent receipt and supplier.
 * The base mapper fills the line-item part, and this class adds the header columns.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class PartidaEgresoRowMapper extends PartidaEgresoBaseRowMapper {

  public PartidaEgresoRowMapper() {
    super();
  }

  @Override
  @SneakyThrows
  public PartidaEgresoDto mapDto(ResultSet rs, int rowNum) {
    // Because the parent runs first, the query must return both the base columns and those below.
    // mapRow reaches this override, so Spring receives the combined DTO.
    PartidaEgresoDto c = super.mapDto(rs, rowNum);
    c.setStatus(rs.getString("status"));
    c.setFechaExpedicion(rs.getTimestamp("fechaExpedicion"));
    c.setTipoComprobante(rs.getString("tipoComprobante"));
    c.setFormaPago(rs.getString("formaPago"));
    c.setMetodoPago(rs.getString("metodoPago"));
    c.setSerie(rs.getString("serie"));
    c.setFolio(rs.getString("folio"));
    c.setUuid(rs.getString("uuid"));
    c.setSubtotal(rs.getBigDecimal("subtotal"));
    c.setTotal(rs.getBigDecimal("total"));
    c.setPersonaId(rs.getInt("personaId"));
    c.setPersonaNombre(rs.getString("personaNombre"));
    c.setPersonaRfc(rs.getString("personaRfc"));
    return c;
  }

  @Override
  public PartidaEgresoDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
