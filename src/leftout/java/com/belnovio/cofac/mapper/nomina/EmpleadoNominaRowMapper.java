/*
 * Builds an EmpleadoNominaDto from one employee row: personal and hiring data, fiscal and
 * social-security identifiers, payroll settings, default CFDI payment values, rounding,
 * termination data, a version number, and the linked person's name, RFC, CURP and sales e-mail.
 * mapRow delegates to mapEmpleadoNomina, which creates a new DTO on each call and reads every
 * value by column label, so the query must expose all of these labels.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper para {@link EmpleadoNominaDto}.
 * Mapea ResultSet con 49 columnas de la base de datos.
 */
public class EmpleadoNominaRowMapper implements RowMapper<EmpleadoNominaDto> {

  @SneakyThrows
  public EmpleadoNominaDto mapEmpleadoNomina(ResultSet rs, int rowNum) {
    EmpleadoNominaDto dto = new EmpleadoNominaDto();

    // Campos principales del empleado
    dto.setId(rs.getInt("id"));
    dto.setPersonaId(rs.getInt("personaId"));
    dto.setNombre(rs.getString("nombre"));
    dto.setPaterno(rs.getString("paterno"));
    dto.setMaterno(rs.getString("materno"));
    dto.setNumero(rs.getInt("numero"));
    dto.setSexo(rs.getString("sexo"));
    dto.setEstadoNacimiento(rs.getString("estadoNacimiento"));
    dto.setFechaNacimiento(rs.getTimestamp("fechaNacimiento"));
    dto.setFechaIngreso(rs.getTimestamp("fechaIngreso"));
    // Campo regimenFiscalEmpresa (string)
    dto.setRegimenFiscalEmpresa(rs.getString("regimenFiscalEmpresa"));
    dto.setRegimenFiscal(rs.getString("regimenFiscal"));
    // The flags sindicalizado, calculoAnual, calcularSubsidio and ministroculto read false on SQL
    // NULL, and numero, diasAguinaldo and sucursalId read 0, so database defaults and explicit
    // values look alike in the DTO.
    dto.setSindicalizado(rs.getBoolean("sindicalizado"));
    dto.setRegistroPatronal(rs.getString("registroPatronal"));
    dto.setImss(rs.getString("imss"));
    dto.setInfonavit(rs.getString("infonavit"));
    dto.setFonacot(rs.getString("fonacot"));
    dto.setDepartamento(rs.getString("departamento"));
    dto.setPuesto(rs.getString("puesto"));
    dto.setTipoContrato(rs.getString("tipoContrato"));
    dto.setJornada(rs.getString("jornada"));
    dto.setPeriodicidad(rs.getString("periodicidad"));
    dto.setClabe(rs.getString("clabe"));
    dto.setBanco(rs.getString("banco"));
    dto.setDiasAguinaldo(rs.getInt("diasAguinaldo"));
    dto.setTablaVacaciones(rs.getString("tablaVacaciones"));
    dto.setZonaEconomica(rs.getString("zonaeconomica"));
    dto.setSucursalId(rs.getInt("sucursalId"));
    dto.setSucursal(rs.getString("sucursal"));
    dto.setCalculoAnual(rs.getBoolean("calculoAnual"));
    dto.setCalcularSubsidio(rs.getBoolean("calcularSubsidio"));
    dto.setDiaDescanso(rs.getString("diadescanso"));
    dto.setTasaIsn(rs.getBigDecimal("tasaisn"));
    dto.setMinistroCulto(rs.getBoolean("ministroculto"));
    dto.setExtra(rs.getString("extra"));
    dto.setStatus(rs.getString("status"));

    // Campos CFDI
    dto.setCfdiSerie(rs.getString("cfdiSerie"));
    dto.setCfdiFormaPago(rs.getString("cfdiFormaPago"));
    dto.setCfdiCondicionesPago(rs.getString("cfdiCondicionesPago"));
    dto.setCfdiMetodoPago(rs.getString("cfdiMetodoPago"));
    dto.setCfdiCuentaPago(rs.getString("cfdiCuentaPago"));

    // Campos de redondeo, baja y versión
    dto.setRedondeo(rs.getBigDecimal("redondeo"));
    // Unlike the int and boolean fields, redondeo, fechaBaja and motivoBaja keep SQL NULL as null.
    dto.setFechaBaja(rs.getTimestamp("fechaBaja"));
    dto.setMotivoBaja(rs.getString("motivoBaja"));
    // version is read as an int, so a NULL version becomes 0.
    dto.setVersion(rs.getInt("version"));

    // Campos de persona
    dto.setPersonaNombre(rs.getString("personaNombre"));
    dto.setPersonaRfc(rs.getString("personaRfc"));
    dto.setPersonaCurp(rs.getString("personaCurp"));
    dto.setPersonaCorreoVentas(rs.getString("personaCorreoVentas"));

    return dto;
  }

  @Override
  public EmpleadoNominaDto mapRow(ResultSet rs, int rowNum) {
    return mapEmpleadoNomina(rs, rowNum);
  }
}
