/*
 * Builds a CalculoFiniquitoDto from one row of a settlement query, copying each column by label
 * and deriving one combined serie-and-folio string for the linked income document. The class has
 * no fields, so one instance can be shared, and mapRow forwards to toCalculoFiniquitoDto. Because
 * of @SneakyThrows, a SQLException from a missing label or a failed conversion escapes unchecked.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class CalculoFiniquitoMapper implements RowMapper<CalculoFiniquitoDto> {

  @SneakyThrows
  public CalculoFiniquitoDto toCalculoFiniquitoDto(ResultSet rs, int rowNum) {
    CalculoFiniquitoDto calculoFiniquito = new CalculoFiniquitoDto();
    calculoFiniquito.setId(rs.getInt("id"));
    calculoFiniquito.setCreacion(rs.getTimestamp("creacion"));
    calculoFiniquito.setCreador(rs.getString("creador"));
    // Ids read through getInt come back as 0, and flags read through getBoolean as false, when the
    // column is SQL NULL; strings, timestamps and decimals stay null instead.
    calculoFiniquito.setEmpleadoId(rs.getInt("empleadoId"));
    calculoFiniquito.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    calculoFiniquito.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
    calculoFiniquito.setEmpleadoRegistroPatronal(rs.getString("empleadoRegistroPatronal"));
    calculoFiniquito.setPersonaId(rs.getInt("personaId"));
    calculoFiniquito.setPersonaRfc(rs.getString("personaRfc"));
    calculoFiniquito.setPersonaNombre(rs.getString("personaNombre"));
    calculoFiniquito.setIndemnizacion(rs.getBoolean("indemnizacion"));
    // JDBC matches column labels case-insensitively, so these lowercase labels and the camel-case
    // ones above both resolve against the query's aliases.
    calculoFiniquito.setFechaIngreso(rs.getTimestamp("fechaingreso"));
    calculoFiniquito.setFechaBaja(rs.getTimestamp("fechabaja"));
    calculoFiniquito.setAnio(rs.getInt("anio"));
    calculoFiniquito.setPeriodo(rs.getInt("periodo"));
    calculoFiniquito.setPeriodicidad(rs.getString("periodicidad"));
    calculoFiniquito.setMotivo(rs.getString("motivo"));
    calculoFiniquito.setSalarioDiario(rs.getBigDecimal("salariodiario"));
    calculoFiniquito.setFactorIntegracion(rs.getBigDecimal("factorintegracion"));
    calculoFiniquito.setSalarioDiarioIntegrado(rs.getBigDecimal("salariodiariointegrado"));
    calculoFiniquito.setSalarioBaseCotizacion(rs.getBigDecimal("salariobasecotizacion"));
    calculoFiniquito.setAntiguedad(rs.getBigDecimal("antiguedad"));
    calculoFiniquito.setAntiguedadEnSemanas(rs.getInt("antiguedadensemanas"));
    calculoFiniquito.setGenerarCfdi(rs.getBoolean("generarcfdi"));
    calculoFiniquito.setDiasPagados(rs.getBigDecimal("diaspagados"));
    calculoFiniquito.setSerie(rs.getString("serie"));
    calculoFiniquito.setFormaPago(rs.getString("formapago"));
    calculoFiniquito.setCondicionesPago(rs.getString("condicionespago"));
    calculoFiniquito.setMetodoPago(rs.getString("metodopago"));
    calculoFiniquito.setCuentaPago(rs.getString("cuentapago"));
    calculoFiniquito.setImporte(rs.getBigDecimal("importe"));
    calculoFiniquito.setParametros(rs.getString("parametros"));
    calculoFiniquito.setIngresoId(rs.getInt("ingresoId"));
    calculoFiniquito.setIngresoModalidad(rs.getString("ingresoModalidad"));
    // trimToEmpty turns a null serie or folio into an empty string, so the concatenation below
    // never contains the text "null"; for serie " A " and folio "102" the combined value is
    // "A102".
    calculoFiniquito.setIngresoSerie(StringUtils.trimToEmpty(rs.getString("ingresoSerie")));
    calculoFiniquito.setIngresoFolio(StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
    // This must stay after both setters above, because it reads the already trimmed values back
    // through the getters.
    calculoFiniquito.setIngresoSerieFolio(calculoFiniquito.getIngresoSerie() + calculoFiniquito.getIngresoFolio());
    calculoFiniquito.setIngresoUuid(rs.getString("ingresoUuid"));
    calculoFiniquito.setIngresoXmlId(rs.getInt("ingresoXmlId"));
    calculoFiniquito.setIngresoEnviado(rs.getString("ingresoEnviado"));
    return calculoFiniquito;
  }

  @Override
  public CalculoFiniquitoDto mapRow(ResultSet rs, int rowNum) {
    return toCalculoFiniquitoDto(rs, rowNum);
  }

}
