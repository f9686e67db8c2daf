/*
 * Maps one row describing a cancelled payroll CFDI to a CfdiCanceladoNominaDto, and mapRow hands
 * each JdbcTemplate row to toCfdiCanceladoNominaDto.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CfdiCanceladoNominaMapper implements RowMapper<CfdiCanceladoNominaDto> {

  @SneakyThrows
  public CfdiCanceladoNominaDto toCfdiCanceladoNominaDto(ResultSet rs, int rowNum) {
    CfdiCanceladoNominaDto pagoNomina = new CfdiCanceladoNominaDto();
    pagoNomina.setId(rs.getInt("id"));
    pagoNomina.setAnio(rs.getInt("anio"));
    pagoNomina.setPeriodo(rs.getInt("periodo"));
    pagoNomina.setPeriodicidad(rs.getString("periodicidad"));
    pagoNomina.setEmpleadoId(rs.getInt("empleadoId"));
    pagoNomina.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    pagoNomina.setPersonaId(rs.getInt("personaId"));
    pagoNomina.setPersonaRfc(rs.getString("personaRfc"));
    pagoNomina.setPersonaNombre(rs.getString("personaNombre"));
    // The cancellation time and the user who cancelled are copied as read; getTimestamp and
    // getString leave them null when the columns are NULL.
    pagoNomina.setCancelacion(rs.getTimestamp("cancelacion"));
    pagoNomina.setCancelo(rs.getString("cancelo"));
    pagoNomina.setIngresoId(rs.getInt("ingresoId"));
    pagoNomina.setIngresoTotal(rs.getBigDecimal("ingresoTotal"));
    // Unlike the settlement and perception mappers, serie and folio are stored untrimmed, nulls
    // pass through, and no combined serie-folio value is built.
    pagoNomina.setIngresoSerie(rs.getString("ingresoSerie"));
    pagoNomina.setIngresoFolio(rs.getString("ingresoFolio"));
    pagoNomina.setIngresoUuid(rs.getString("ingresoUuid"));
    // ingresoXmlId reads 0 rather than null when its column is NULL, because getInt maps SQL NULL
    // to 0.
    pagoNomina.setIngresoXmlId(rs.getInt("ingresoXmlId"));
    pagoNomina.setIngresoEnviado(rs.getString("ingresoEnviado"));
    pagoNomina.setIngresoStatus(rs.getString("ingresoStatus"));
    pagoNomina.setMotivo(rs.getString("motivo"));
    return pagoNomina;
  }

  @Override
  public CfdiCanceladoNominaDto mapRow(ResultSet rs, int rowNum) {
    return toCfdiCanceladoNominaDto(rs, rowNum);
  }

}
