/*
 * Builds a PrimaVacacionalDto from one row holding the employee, year, anniversary and day counts
 * of a prima vacacional record, together with its version and completion flag; mapRow hands each
 * JdbcTemplate row to toPrimaVacacionalDto.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.PrimaVacacionalDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class PrimaVacacionalMapper implements RowMapper<PrimaVacacionalDto> {

  @SneakyThrows
  public PrimaVacacionalDto toPrimaVacacionalDto(ResultSet rs, int rowNum) {
    PrimaVacacionalDto primaVacacionalDto = new PrimaVacacionalDto();
    primaVacacionalDto.setId(rs.getInt("id"));
    primaVacacionalDto.setEmpleadoId(rs.getInt("empleadoId"));
    primaVacacionalDto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    primaVacacionalDto.setPersonaId(rs.getInt("personaId"));
    primaVacacionalDto.setPersonaNombre(rs.getString("personaNombre"));
    // version is read with getInt, so a NULL version becomes 0.
    primaVacacionalDto.setVersion(rs.getInt("version"));
    primaVacacionalDto.setAnio(rs.getInt("anio"));
    primaVacacionalDto.setFechaAniversario(rs.getTimestamp("fechaAniversario"));
    primaVacacionalDto.setAntiguedadAniversario(rs.getInt("antiguedadAniversario"));
    primaVacacionalDto.setDiasVacaciones(rs.getInt("diasVacaciones"));
    primaVacacionalDto.setPrima(rs.getBigDecimal("prima"));
    // The day counts mix types: diasDevengados is an int that reads 0 on NULL, while
    // proporcionDiasDevengados and diasPagados are BigDecimals that can hold fractions and stay
    // null on NULL.
    primaVacacionalDto.setDiasDevengados(rs.getInt("diasDevengados"));
    primaVacacionalDto.setProporcionDiasDevengados(rs.getBigDecimal("proporcionDiasDevengados"));
    primaVacacionalDto.setDiasPagados(rs.getBigDecimal("diasPagados"));
    // A NULL completado reads as false.
    primaVacacionalDto.setCompletado(rs.getBoolean("completado"));
    return primaVacacionalDto;
  }

  @Override
  public PrimaVacacionalDto mapRow(ResultSet rs, int rowNum) {
    return toPrimaVacacionalDto(rs, rowNum);
  }

}
