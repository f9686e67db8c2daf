/*
 * Extends the income line-item mapper with header fields of the parent receipt and the third
 * party's name and RFC, reusing every column the parent reads.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class PartidaIngresoTerceroRowMapper extends PartidaIngresoRowMapper {

  public PartidaIngresoTerceroRowMapper() {
    super();
  }

  @Override
  @SneakyThrows
  public PartidaIngresoDto mapDto(ResultSet rs, int rowNum) {
    // The parent's mapDto runs first and needs its own 22 columns, so the query must select those
    // plus the 15 read here; any missing label raises SQLException.
    PartidaIngresoDto c = super.mapDto(rs, rowNum);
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
    c.setTerceroNombre(rs.getString("terceroNombre"));
    c.setTerceroRfc(rs.getString("terceroRfc"));
    return c;
  }

  @Override
  public PartidaIngresoDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
