/*
 * Maps one JDBC result row to a UMA DTO with id, a from/to timestamp range and daily, monthly and
 * annual amounts. mapRow delegates to mapRecord.
 */
package com.belnovio.cofac.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.UmaDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class UmaRowMapper implements RowMapper<UmaDto> {

  @lombok.SneakyThrows
  public UmaDto mapRecord(ResultSet rs, int rowNum) {
    final UmaDto newUmaDto = new UmaDto();
    newUmaDto.setId(rs.getInt("id"));
    newUmaDto.setDesde(rs.getTimestamp("desde"));
    newUmaDto.setHasta(rs.getTimestamp("hasta"));
    // Each amount is read separately with getBigDecimal, so none is computed from another, and SQL
    // NULL gives null.
    newUmaDto.setDiario(rs.getBigDecimal("diario"));
    newUmaDto.setMensual(rs.getBigDecimal("mensual"));
    newUmaDto.setAnual(rs.getBigDecimal("anual"));
    return newUmaDto;
  }

  @Override
  public UmaDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
