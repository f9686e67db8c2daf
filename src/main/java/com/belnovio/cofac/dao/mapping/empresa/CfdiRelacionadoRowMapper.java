/*
 * Builds a CfdiRelacionadoDto from either related-CFDI table, so a query over either table must
 * return these same column names. mapRow forwards to mapDto under @SneakyThrows.
 */
package com.belnovio.cofac.dao.mapping.empresa;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads a related CFDI row of cfdirelacionadoingreso or cfdirelacionadoegreso, with the
 * destination columns of the joined document.
 */
public class CfdiRelacionadoRowMapper implements RowMapper<CfdiRelacionadoDto> {

  public CfdiRelacionadoRowMapper() {}

  @SneakyThrows
  public CfdiRelacionadoDto mapDto(ResultSet rs, int rowNum) {
    CfdiRelacionadoDto c = new CfdiRelacionadoDto();
    c.setId(rs.getInt("id"));
    c.setTipoRelacion(rs.getString("tiporelacion"));
    c.setGrupo(rs.getInt("grupo"));
    // origenId, destinoId and grupo read as 0 when NULL.
    c.setOrigenId(rs.getInt("origenId"));
    c.setDestinoId(rs.getInt("destinoId"));
    // A NULL destination date or text column reads as null, unlike the int columns.
    c.setDestinoFechaExpedicion(rs.getTimestamp("destinoFechaExpedicion"));
    c.setDestinoSerieFolio(rs.getString("destinoSerieFolio"));
    c.setDestinoStatus(rs.getString("destinoStatus"));
    c.setDestinoUuid(rs.getString("destinouuid"));
    return c;
  }

  @Override
  public CfdiRelacionadoDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
