/*
 * Maps one JDBC result row to a grouping-code DTO, copying the account, its name and level, and
 * the id, code and name of the subcuentaDe row. mapRow delegates to mapRecord.
 */
package com.belnovio.cofac.rowmapper.cfdi;

import com.belnovio.cofac.dto.global.cfdi.CodigoAgrupadorSatDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class GroupingCodeRowMapper implements RowMapper<CodigoAgrupadorSatDto> {

  @lombok.SneakyThrows
  public CodigoAgrupadorSatDto mapRecord(ResultSet rs, int rowNum) {
    final CodigoAgrupadorSatDto dto = new CodigoAgrupadorSatDto();
    // getInt returns 0 when the column is SQL NULL, so a null id reads as 0.
    dto.setId(rs.getInt("id"));
    dto.setCuenta(rs.getString("cuenta"));
    dto.setNombre(rs.getString("nombre"));
    dto.setNivel(rs.getInt("nivel"));
    // A NULL subcuentaDeId also becomes 0 through getInt, so code reading the DTO cannot tell it
    // apart from a real id of 0.
    dto.setSubcuentaDeId(rs.getInt("subcuentaDeId"));
    dto.setSubcuentaDe(rs.getString("subcuentaDe"));
    dto.setSubcuentaDeNombre(rs.getString("subcuentaDeNombre"));
    return dto;
  }

  @Override
  public CodigoAgrupadorSatDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
