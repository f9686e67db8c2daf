/*
 * Flattens one perception query row into a PercepcionConsultaDto that carries the perception
 * amounts together with data about the payroll, the income document, the person and the employee.
 * The serie and folio columns are not stored separately; they are kept only as one combined,
 * trimmed string. mapRow passes each JdbcTemplate row through toPercepcionConsultaDto, and
 * @SneakyThrows rethrows any SQLException unchecked.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class PercepcionConsultaMapper implements RowMapper<PercepcionConsultaDto> {

  @SneakyThrows
  public PercepcionConsultaDto toPercepcionConsultaDto(ResultSet rs, int rowNum) {
    PercepcionConsultaDto percepcionConsultaDto = new PercepcionConsultaDto();
    percepcionConsultaDto.setId(rs.getInt("id"));
    percepcionConsultaDto.setClave(rs.getString("clave"));
    percepcionConsultaDto.setDescripcion(rs.getString("descripcion"));
    percepcionConsultaDto.setSatClave(rs.getString("satClave"));
    // The taxed and exempt amounts stay null for NULL columns, so callers that sum them must
    // handle null.
    percepcionConsultaDto.setImporteGravado(rs.getBigDecimal("importeGravado"));
    percepcionConsultaDto.setImporteExento(rs.getBigDecimal("importeExento"));
    percepcionConsultaDto.setNominaId(rs.getInt("nominaId"));
    percepcionConsultaDto.setNominaFechaPago(rs.getTimestamp("nominaFechaPago"));
    percepcionConsultaDto.setNominaFechaInicialPago(rs.getTimestamp("nominaFechaInicialPago"));
    percepcionConsultaDto.setNominaFechaFinalPago(rs.getTimestamp("nominaFechaFinalPago"));
    // Paid days and antiguedad are read with getInt, so a NULL in either becomes 0.
    percepcionConsultaDto.setNominaDiasPagados(rs.getInt("nominaDiasPagados"));
    percepcionConsultaDto.setNominaAntiguedad(rs.getInt("nominaAntiguedad"));
    percepcionConsultaDto.setIngresoId(rs.getInt("ingresoId"));
    percepcionConsultaDto.setIngresoFechaExpedicion(rs.getTimestamp("ingresoFechaExpedicion"));
    // Both parts are trimmed and any null becomes an empty string before joining, so serie "B "
    // with a NULL folio gives "B", and two NULL columns give an empty string rather than null.
    percepcionConsultaDto.setIngresoSerieFolio(StringUtils.trimToEmpty(rs.getString("ingresoSerie")) +
        StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
    percepcionConsultaDto.setIngresoUuid(rs.getString("ingresoUuid"));
    percepcionConsultaDto.setIngresoStatus(rs.getString("ingresoStatus"));
    percepcionConsultaDto.setPersonaId(rs.getInt("personaId"));
    percepcionConsultaDto.setPersonaNombre(rs.getString("personaNombre"));
    percepcionConsultaDto.setPersonaRfc(rs.getString("personaRfc"));
    percepcionConsultaDto.setEmpleadoId(rs.getInt("empleadoId"));
    percepcionConsultaDto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    percepcionConsultaDto.setEmpleadoRegistroPatronal(rs.getString("empleadoRegistroPatronal"));
    percepcionConsultaDto.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
    return percepcionConsultaDto;
  }

  @Override
  public PercepcionConsultaDto mapRow(ResultSet rs, int rowNum) {
    return toPercepcionConsultaDto(rs, rowNum);
  }

}
