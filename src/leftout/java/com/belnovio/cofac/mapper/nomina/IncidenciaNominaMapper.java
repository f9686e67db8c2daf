/*
 * Turns one payroll incident row, which combines employee, person and concept columns with a year,
 * period, value and date, into an IncidenciaNominaDto; mapRow is the RowMapper entry point and
 * delegates to it.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class IncidenciaNominaMapper implements RowMapper<IncidenciaNominaDto> {

  @SneakyThrows
  public IncidenciaNominaDto toIncidenciaNominaDto(ResultSet rs, int rowNum) {
    IncidenciaNominaDto incidenciaNominaDto = new IncidenciaNominaDto();
    incidenciaNominaDto.setId(rs.getInt("id"));
    incidenciaNominaDto.setCreacion(rs.getTimestamp("creacion"));
    incidenciaNominaDto.setCreador(rs.getString("creador"));
    incidenciaNominaDto.setEmpleadoId(rs.getInt("empleadoId"));
    incidenciaNominaDto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    incidenciaNominaDto.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
    incidenciaNominaDto.setPersonaId(rs.getInt("personaId"));
    incidenciaNominaDto.setPersonaNombre(rs.getString("personaNombre"));
    incidenciaNominaDto.setConcepto(rs.getString("concepto"));
    incidenciaNominaDto.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
    incidenciaNominaDto.setConceptoTipo(rs.getString("conceptoTipo"));
    // conceptoVirtual and automatica come from getBoolean, so a NULL in either column becomes
    // false.
    incidenciaNominaDto.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
    incidenciaNominaDto.setAnio(rs.getInt("anio"));
    incidenciaNominaDto.setPeriodo(rs.getInt("periodo"));
    // valor stays null when its column is NULL, while anio and periodo above read as 0.
    incidenciaNominaDto.setValor(rs.getBigDecimal("valor"));
    // fecha is read with getDate, so it is a java.sql.Date rather than the Timestamp the other
    // mappers use for their fecha fields.
    incidenciaNominaDto.setFecha(rs.getDate("fecha"));
    incidenciaNominaDto.setAutomatica(rs.getBoolean("automatica"));
    return incidenciaNominaDto;
  }

  @Override
  public IncidenciaNominaDto mapRow(ResultSet rs, int rowNum) {
    return toIncidenciaNominaDto(rs, rowNum);
  }

}
