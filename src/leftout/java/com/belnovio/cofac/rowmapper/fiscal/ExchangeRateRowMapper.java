/*
 * Maps one JDBC result row to an exchange-rate DTO with id, currency, timestamp and factor. mapRow
 * delegates to mapRecord.
 */
package com.belnovio.cofac.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class ExchangeRateRowMapper implements RowMapper<TipoCambioDto> {

  @lombok.SneakyThrows
  public TipoCambioDto mapRecord(ResultSet rs, int rowNum) {
    final TipoCambioDto dto = new TipoCambioDto();
    dto.setId(rs.getInt("id"));
    dto.setDivisa(rs.getString("divisa"));
    // getTimestamp keeps the time of day, not just the date.
    dto.setFecha(rs.getTimestamp("fecha"));
    // getBigDecimal keeps the factor's exact decimal digits and returns null for SQL NULL.
    dto.setFactor(rs.getBigDecimal("factor"));
    return dto;
  }

  @Override
  public TipoCambioDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
