/*
 * Maps a deduction query row into a DeduccionConsultaDto that carries the deduction's own amounts
 * plus data from its payroll record, income document, person and employee. mapRow delegates to
 * mapDeduccionConsulta. Apart from the combined serie-folio field, each column is copied as read.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper para {@link DeduccionConsultaDto}.
 * Mapea ResultSet con campos de Deduccion más información de nómina, ingreso, persona y empleado.
 */
public class DeduccionConsultaRowMapper implements RowMapper<DeduccionConsultaDto> {

  @SneakyThrows
  public DeduccionConsultaDto mapDeduccionConsulta(ResultSet rs, int rowNum) {
    DeduccionConsultaDto dto = new DeduccionConsultaDto();

    // Campos de Deduccion
    dto.setId(rs.getInt("id"));
    dto.setClave(rs.getString("clave"));
    dto.setDescripcion(rs.getString("descripcion"));
    dto.setSatClave(rs.getString("satClave"));
    dto.setImporteGravado(rs.getBigDecimal("importeGravado"));
    dto.setImporteExento(rs.getBigDecimal("importeExento"));

    // Campos de Nómina
    dto.setNominaId(rs.getInt("nominaId"));
    dto.setNominaFechaPago(rs.getTimestamp("nominaFechaPago"));
    dto.setNominaFechaInicialPago(rs.getTimestamp("nominaFechaInicialPago"));
    dto.setNominaFechaFinalPago(rs.getTimestamp("nominaFechaFinalPago"));
    // Days paid and seniority are read with getInt, so SQL NULL becomes 0.
    dto.setNominaDiasPagados(rs.getInt("nominaDiasPagados"));
    dto.setNominaAntiguedad(rs.getInt("nominaAntiguedad"));

    // Campos de Ingreso
    dto.setIngresoId(rs.getInt("ingresoId"));
    dto.setIngresoFechaExpedicion(rs.getTimestamp("ingresoFechaExpedicion"));
    // Serie and folio are trimmed and joined with no separator, and trimToEmpty turns null into an
    // empty string. For example, serie " A " with folio "102" gives "A102", a null serie gives
    // "102", and both null give "" rather than null.
    dto.setIngresoSerieFolio(
        StringUtils.trimToEmpty(rs.getString("ingresoSerie")) + StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
    dto.setIngresoUuid(rs.getString("ingresoUuid"));
    dto.setIngresoStatus(rs.getString("ingresoStatus"));

    // Campos de Persona
    dto.setPersonaId(rs.getInt("personaId"));
    dto.setPersonaNombre(rs.getString("personaNombre"));
    dto.setPersonaRfc(rs.getString("personaRfc"));

    // Campos de EmpleadoNomina
    dto.setEmpleadoId(rs.getInt("empleadoId"));
    dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    dto.setEmpleadoRegistroPatronal(rs.getString("empleadoRegistroPatronal"));
    dto.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));

    return dto;
  }

  @Override
  public DeduccionConsultaDto mapRow(ResultSet rs, int rowNum) {
    return mapDeduccionConsulta(rs, rowNum);
  }
}
