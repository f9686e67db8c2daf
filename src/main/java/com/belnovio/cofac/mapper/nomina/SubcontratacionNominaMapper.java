/*
 * Maps one outsourcing row into a SubcontratacionNominaDto. The row holds employee and person
 * keys, the outsourcing company's name and RFC, the activity and a from/to range. mapRow forwards
 * to mapSubcontratacion.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import lombok.val;

public class SubcontratacionNominaMapper extends RowMapperBase<SubcontratacionNominaDto> {

  @SneakyThrows
  public SubcontratacionNominaDto mapSubcontratacion(ResultSet rs, int rowNum) {
    val result = new SubcontratacionNominaDto();
    result.setId(rs.getInt("id"));
    result.setEmpleadoId(rs.getInt("empleadoId"));
    result.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    result.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
    result.setPersonaId(rs.getInt("personaId"));
    result.setPersonaNombre(rs.getString("personaNombre"));
    result.setEmpresa(rs.getString("empresa"));
    result.setRfc(rs.getString("rfc"));
    // Each end of the range is read from its own column and goes through convertTimestamp
    // inherited from RowMapperBase, so a SQL NULL end reaches that helper as null.
    result.setDesde(convertTimestamp(rs.getTimestamp("desde")));
    result.setHasta(convertTimestamp(rs.getTimestamp("hasta")));
    result.setActividad(rs.getString("actividad"));
    return result;
  }

  @Override
  public SubcontratacionNominaDto mapRow(ResultSet rs, int rowNum) {
    return mapSubcontratacion(rs, rowNum);
  }
}
