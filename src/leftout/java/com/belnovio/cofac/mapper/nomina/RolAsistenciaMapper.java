/*
 * Maps one row holding an employee's date, rest-day flag and hours into a RolAsistenciaDto, and
 * mapRow forwards each row to toRolAsistenciaDto.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RolAsistenciaMapper implements RowMapper<RolAsistenciaDto> {

  @SneakyThrows
  public RolAsistenciaDto toRolAsistenciaDto(ResultSet rs, int rowNum) {
    RolAsistenciaDto rolAsistenciaDto = new RolAsistenciaDto();
    rolAsistenciaDto.setId(rs.getInt("id"));
    rolAsistenciaDto.setEmpleadoId(rs.getInt("empleadoId"));
    rolAsistenciaDto.setFecha(rs.getTimestamp("fecha"));
    // A NULL descanso reads as false, while a NULL horas stays null, so the two fields behave
    // differently when data is missing.
    rolAsistenciaDto.setDescanso(rs.getBoolean("descanso"));
    rolAsistenciaDto.setHoras(rs.getBigDecimal("horas"));
    return rolAsistenciaDto;
  }

  @Override
  public RolAsistenciaDto mapRow(ResultSet rs, int rowNum) {
    return toRolAsistenciaDto(rs, rowNum);
  }

}
