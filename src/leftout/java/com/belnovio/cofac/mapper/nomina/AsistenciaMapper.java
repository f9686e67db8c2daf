/*
 * Turns one attendance row of a JDBC result set into an AsistenciaDto, and mapRow lets Spring's
 * JdbcTemplate run the same conversion once per row.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class AsistenciaMapper implements RowMapper<AsistenciaDto> {

  @SneakyThrows
  public AsistenciaDto toAsistenciaDto(ResultSet rs, int rowNum) {
    AsistenciaDto asistenciaDto = new AsistenciaDto();
    // getInt yields 0 when id or empleadoId is SQL NULL, so a zero here can mean a missing value.
    asistenciaDto.setId(rs.getInt("id"));
    asistenciaDto.setEmpleadoId(rs.getInt("empleadoId"));
    asistenciaDto.setFecha(rs.getTimestamp("fecha"));
    asistenciaDto.setTipo(rs.getString("tipo"));
    return asistenciaDto;
  }

  @Override
  public AsistenciaDto mapRow(ResultSet rs, int rowNum) {
    return toAsistenciaDto(rs, rowNum);
  }

}
