/*
 * Maps one JDBC result row to an INPC DTO with id, from/to timestamps and the index value. mapRow
 * delegates to mapRecord.
 */
package com.belnovio.cofac.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.InpcDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class InpcRowMapper implements RowMapper<InpcDto> {

  @lombok.SneakyThrows
  public InpcDto mapRecord(ResultSet rs, int rowNum) {
    final InpcDto dto = new InpcDto();
    dto.setId(rs.getInt("id"));
    dto.setDesde(rs.getTimestamp("desde"));
    dto.setHasta(rs.getTimestamp("hasta"));
    // getBigDecimal keeps the exact decimal value and yields null when the column is SQL NULL.
    dto.setInpc(rs.getBigDecimal("inpc"));
    return dto;
  }

  @Override
  public InpcDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
