/*
 * Extends PartidaRowMapper for income document line items. mapPartidaIngreso takes the DTO the
 * superclass builds for the row, then adds header fields (status, date, serie, folio, UUID,
 * subtotal, total) and the related person, and mapRow sends each row through it.
 */
package com.belnovio.cofac.mapper.partida;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

/**
 * Row mapper para {@link PartidaIngresoDto}.
 */
public class PartidaIngresoRowMapper extends PartidaRowMapper {

  @Override
  @SneakyThrows
  public PartidaIngresoDto mapPartidaIngreso(ResultSet rs, int rowNum) {
    PartidaIngresoDto dto = super.mapPartidaIngreso(rs, rowNum);

    // Campos de cabecera
    dto.setStatus(rs.getString("status"));
    dto.setFechaExpedicion(rs.getTimestamp("fechaExpedicion"));
    dto.setSerie(rs.getString("serie"));
    dto.setFolio(rs.getString("folio"));
    dto.setUuid(rs.getString("uuid"));
    dto.setSubtotal(rs.getBigDecimal("subtotal"));
    dto.setTotal(rs.getBigDecimal("total"));

    // Campos de PartidaIngreso
    dto.setPersonaId(rs.getInt("personaId"));
    dto.setPersonaNombre(rs.getString("personaNombre"));
    dto.setPersonaRfc(rs.getString("personaRfc"));

    return dto;
  }

  @Override
  public PartidaIngresoDto mapRow(ResultSet rs, int rowNum) {
    return mapPartidaIngreso(rs, rowNum);
  }
}
