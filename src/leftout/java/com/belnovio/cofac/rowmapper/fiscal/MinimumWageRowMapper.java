/*
 * Maps one JDBC result row to a minimum-wage DTO with id, zone, year, from/to timestamps and wage.
 * mapRow delegates to mapRecord.
 */
package com.belnovio.cofac.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class MinimumWageRowMapper implements RowMapper<SalarioMinimoDto> {

  @lombok.SneakyThrows
  public SalarioMinimoDto mapRecord(ResultSet rs, int rowNumber) {
    final SalarioMinimoDto dto = new SalarioMinimoDto();
    dto.setId(rs.getInt("id"));
    dto.setZona(rs.getString("zona"));
    // getInt returns 0 for a SQL NULL year, so a missing year reads as 0.
    dto.setAnio(rs.getInt("anio"));
    dto.setDesde(rs.getTimestamp("desde"));
    dto.setHasta(rs.getTimestamp("hasta"));
    // The wage is read as BigDecimal so its decimal digits are kept exactly.
    dto.setSalario(rs.getBigDecimal("salario"));
    return dto;
  }

  @Override
  public SalarioMinimoDto mapRow(ResultSet rs, int rowNumber) {
    return mapRecord(rs, rowNumber);
  }

}
