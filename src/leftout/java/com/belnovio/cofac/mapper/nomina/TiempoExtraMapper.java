/*
 * Maps one TiempoExtra row, made up of an employee, a timestamp and an hour count, into a
 * TiempoExtraDto; mapRow delegates to toTiempoExtraDto for JdbcTemplate.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class TiempoExtraMapper implements RowMapper<TiempoExtraDto> {

  @SneakyThrows
  public TiempoExtraDto toTiempoExtraDto(ResultSet rs, int rowNum) {
    TiempoExtraDto tiempoExtraDto = new TiempoExtraDto();
    tiempoExtraDto.setId(rs.getInt("id"));
    tiempoExtraDto.setEmpleadoId(rs.getInt("empleadoId"));
    tiempoExtraDto.setFecha(rs.getTimestamp("fecha"));
    // horas is kept as a BigDecimal, so fractional hours are preserved, and it is null when the
    // column is NULL.
    tiempoExtraDto.setHoras(rs.getBigDecimal("horas"));
    return tiempoExtraDto;
  }

  @Override
  public TiempoExtraDto mapRow(ResultSet rs, int rowNum) {
    return toTiempoExtraDto(rs, rowNum);
  }

}
