/*
 * Converts one row that links a calculation, an employee and a payroll concept with its exempt and
 * taxed amounts into a RegistroNominaDto; mapRow delegates to toRegistroNominaDto.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RegistroNominaMapper implements RowMapper<RegistroNominaDto> {

  @SneakyThrows
  public RegistroNominaDto toRegistroNominaDto(ResultSet rs, int rowNum) {
    RegistroNominaDto registroNomina = new RegistroNominaDto();
    registroNomina.setId(rs.getInt("id"));
    registroNomina.setCalculoId(rs.getInt("calculoId"));
    registroNomina.setEmpleadoId(rs.getInt("empleadoId"));
    registroNomina.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    registroNomina.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
    registroNomina.setPersonaId(rs.getInt("personaId"));
    registroNomina.setPersonaNombre(rs.getString("personaNombre"));
    // The concept key, description, type and SAT key are plain strings copied without trimming.
    registroNomina.setConcepto(rs.getString("concepto"));
    registroNomina.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
    registroNomina.setConceptoTipo(rs.getString("conceptoTipo"));
    // getBoolean maps a NULL conceptoVirtual to false.
    registroNomina.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
    registroNomina.setConceptoSatClave(rs.getString("conceptoSatClave"));
    // The exempt and taxed amounts are kept as separate BigDecimals and are never summed here;
    // either one stays null when its column is NULL.
    registroNomina.setImporteExento(rs.getBigDecimal("importeExento"));
    registroNomina.setImporteGravado(rs.getBigDecimal("importeGravado"));
    return registroNomina;
  }

  @Override
  public RegistroNominaDto mapRow(ResultSet rs, int rowNum) {
    return toRegistroNominaDto(rs, rowNum);
  }

}
