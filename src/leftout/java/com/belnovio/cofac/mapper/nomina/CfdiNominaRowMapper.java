/*
 * Flattens one joined row into a CfdiNominaDto covering a payroll calculation, the employee and
 * person, the payroll CFDI data and its related income document. mapRow delegates to
 * mapCfdiNomina, which reads the columns in groups that follow their label prefixes: calculo,
 * empleado and persona, plain names, then ingreso. The SQL must therefore alias each joined column
 * with exactly these labels.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper para {@link CfdiNominaDto}.
 */
public class CfdiNominaRowMapper implements RowMapper<CfdiNominaDto> {

  @SneakyThrows
  public CfdiNominaDto mapCfdiNomina(ResultSet rs, int rowNum) {
    CfdiNominaDto dto = new CfdiNominaDto();

    // Campos de CalculoNomina
    dto.setId(rs.getInt("id"));
    dto.setCalculoId(rs.getInt("calculoId"));
    dto.setCalculoAnio(rs.getInt("calculoAnio"));
    dto.setCalculoPeriodo(rs.getInt("calculoPeriodo"));
    dto.setCalculoPeriodicidad(rs.getString("calculoPeriodicidad"));

    // Campos de EmpleadoNomina
    dto.setEmpleadoId(rs.getInt("empleadoId"));
    dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    dto.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
    dto.setEmpleadoRegistroPatronal(rs.getString("empleadoRegistroPatronal"));
    dto.setPersonaId(rs.getInt("personaId"));
    dto.setPersonaRfc(rs.getString("personaRfc"));
    dto.setPersonaNombre(rs.getString("personaNombre"));

    // Campos de CfdiNomina
    dto.setDiasPagados(rs.getBigDecimal("diasPagados"));
    dto.setAntiguedad(rs.getBigDecimal("antiguedad"));
    dto.setSerie(rs.getString("serie"));
    dto.setFechaPago(rs.getTimestamp("fechapago"));
    dto.setFormaPago(rs.getString("formaPago"));
    dto.setCondicionesPago(rs.getString("condicionesPago"));
    dto.setMetodoPago(rs.getString("metodoPago"));
    dto.setImporte(rs.getBigDecimal("importe"));

    // Campos de Ingreso (CFDI)
    dto.setIngresoId(rs.getInt("ingresoId"));
    dto.setIngresoModalidad(rs.getString("ingresoModalidad"));
    dto.setIngresoSerie(rs.getString("ingresoSerie"));
    dto.setIngresoFolio(rs.getString("ingresoFolio"));
    dto.setIngresoUuid(rs.getString("ingresoUuid"));
    dto.setIngresoXmlId(rs.getInt("ingresoXmlId"));
    dto.setIngresoEnviado(rs.getString("ingresoEnviado"));

    return dto;
  }

  @Override
  public CfdiNominaDto mapRow(ResultSet rs, int rowNum) {
    return mapCfdiNomina(rs, rowNum);
  }
}
