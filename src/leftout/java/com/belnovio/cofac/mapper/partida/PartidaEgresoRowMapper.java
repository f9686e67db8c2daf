/*
 * Extends the base line-item mapper for expense documents. mapPartidaEgreso first takes the DTO
 * built by the superclass, then adds the document header and the related person, and mapRow routes
 * every row through it.
 */
package com.belnovio.cofac.mapper.partida;

import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

/**
 * Row mapper para {@link PartidaEgresoDto}.
 */
public class PartidaEgresoRowMapper extends PartidaBaseRowMapper {

  @Override
  @SneakyThrows
  public PartidaEgresoDto mapPartidaEgreso(ResultSet rs, int rowNum) {
    // The fields below are set after the superclass call, so for any field that both set, the
    // value read here wins.
    PartidaEgresoDto dto = super.mapPartidaEgreso(rs, rowNum);

    // Campos de cabecera
    dto.setStatus(rs.getString("status"));
    dto.setFechaExpedicion(rs.getTimestamp("fechaExpedicion"));
    dto.setSerie(rs.getString("serie"));
    dto.setFolio(rs.getString("folio"));
    dto.setUuid(rs.getString("uuid"));
    dto.setSubtotal(rs.getBigDecimal("subtotal"));
    dto.setTotal(rs.getBigDecimal("total"));

    // Campos de PartidaEgreso
    dto.setPersonaId(rs.getInt("personaId"));
    dto.setPersonaNombre(rs.getString("personaNombre"));
    dto.setPersonaRfc(rs.getString("personaRfc"));

    return dto;
  }

  @Override
  public PartidaEgresoDto mapRow(ResultSet rs, int rowNum) {
    return mapPartidaEgreso(rs, rowNum);
  }
}
