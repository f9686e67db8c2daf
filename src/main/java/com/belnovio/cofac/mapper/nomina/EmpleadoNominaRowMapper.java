/*
 * Reads one employee payroll-profile row, including the linked persona name, RFC, CURP and mail
 * columns, into an EmpleadoNominaDto. mapRow forwards to mapEmpleadoNomina, which reads each label
 * in turn. The four date columns go through convertDate from RowMapperBase. Every label must
 * appear in the query's select list; otherwise the driver's SQLException escapes unchecked through
 * @SneakyThrows.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class EmpleadoNominaRowMapper extends RowMapperBase<EmpleadoNominaDto> {

    @SneakyThrows
    public EmpleadoNominaDto mapEmpleadoNomina(ResultSet rs, int row){
        EmpleadoNominaDto empleadoNominaDto = new EmpleadoNominaDto();
        empleadoNominaDto.setId(rs.getInt("id"));
        empleadoNominaDto.setPersonaId(rs.getInt("personaId"));
        // nombre, paterno and materno are copied separately from the single personaNombre column
        // further down. Nothing here checks that they agree.
        empleadoNominaDto.setNombre(rs.getString("nombre"));
        empleadoNominaDto.setPaterno(rs.getString("paterno"));
        empleadoNominaDto.setMaterno(rs.getString("materno"));
        empleadoNominaDto.setNumero(rs.getInt("numero"));
        empleadoNominaDto.setSexo(rs.getString("sexo"));
        empleadoNominaDto.setEstadoNacimiento(rs.getString("estadoNacimiento"));
        empleadoNominaDto.setFechaNacimiento(convertDate(rs.getDate("fechaNacimiento")));
        empleadoNominaDto.setFechaIngreso(convertDate(rs.getDate("fechaIngreso")));
        empleadoNominaDto.setFechaAltaImss(convertDate(rs.getDate("fechaAltaImss")));
        empleadoNominaDto.setRegimenFiscalEmpresa(rs.getString("regimenFiscalEmpresa"));
        empleadoNominaDto.setRegimenFiscal(rs.getString("regimenFiscal"));
        // sindicalizado, calculoAnual, calcularSubsidio and ministroculto all map SQL NULL to
        // false, so an unset flag looks the same as an explicit false.
        empleadoNominaDto.setSindicalizado(rs.getBoolean("sindicalizado"));
        empleadoNominaDto.setRegistroPatronal(rs.getString("registroPatronal"));
        empleadoNominaDto.setImss(rs.getString("imss"));
        empleadoNominaDto.setInfonavit(rs.getString("infonavit"));
        empleadoNominaDto.setFonacot(rs.getString("fonacot"));
        empleadoNominaDto.setDepartamento(rs.getString("departamento"));
        empleadoNominaDto.setPuesto(rs.getString("puesto"));
        empleadoNominaDto.setTipoContrato(rs.getString("tipoContrato"));
        empleadoNominaDto.setJornada(rs.getString("jornada"));
        empleadoNominaDto.setPeriodicidad(rs.getString("periodicidad"));
        empleadoNominaDto.setClabe(rs.getString("clabe"));
        empleadoNominaDto.setBanco(rs.getString("banco"));
        // diasAguinaldo, sucursalId, numero and version read as 0 when NULL rather than null.
        empleadoNominaDto.setDiasAguinaldo(rs.getInt("diasAguinaldo"));
        empleadoNominaDto.setTablaVacaciones(rs.getString("tablaVacaciones"));
        empleadoNominaDto.setZonaEconomica(rs.getString("zonaeconomica"));
        empleadoNominaDto.setSucursalId(rs.getInt("sucursalId"));
        empleadoNominaDto.setSucursal(rs.getString("sucursal"));
        empleadoNominaDto.setCalculoAnual(rs.getBoolean("calculoAnual"));
        empleadoNominaDto.setCalcularSubsidio(rs.getBoolean("calcularSubsidio"));
        empleadoNominaDto.setDiaDescanso(rs.getString("diadescanso"));
        // tasaisn and redondeo stay null when the column is NULL, unlike the int columns, so
        // arithmetic on them needs a null check.
        empleadoNominaDto.setTasaIsn(rs.getBigDecimal("tasaisn"));
        empleadoNominaDto.setMinistroCulto(rs.getBoolean("ministroculto"));
        // extra is copied as plain text with no parsing.
        empleadoNominaDto.setExtra(rs.getString("extra"));
        empleadoNominaDto.setStatus(rs.getString("status"));
        empleadoNominaDto.setCfdiSerie(rs.getString("cfdiSerie"));
        empleadoNominaDto.setCfdiFormaPago(rs.getString("cfdiFormaPago"));
        empleadoNominaDto.setCfdiCondicionesPago(rs.getString("cfdiCondicionesPago"));
        empleadoNominaDto.setCfdiMetodoPago(rs.getString("cfdiMetodoPago"));
        empleadoNominaDto.setCfdiCuentaPago(rs.getString("cfdiCuentaPago"));
        empleadoNominaDto.setRedondeo(rs.getBigDecimal("redondeo"));
        // getDate returns null for a NULL fechaBaja, so convertDate alone decides what an employee
        // without a fechaBaja ends up with.
        empleadoNominaDto.setFechaBaja(convertDate(rs.getDate("fechaBaja")));
        empleadoNominaDto.setMotivoBaja(rs.getString("motivoBaja"));
        empleadoNominaDto.setVersion(rs.getInt("version"));
        empleadoNominaDto.setPersonaNombre(rs.getString("personaNombre"));
        empleadoNominaDto.setPersonaRfc(rs.getString("personaRfc"));
        empleadoNominaDto.setPersonaCurp(rs.getString("personaCurp"));
        empleadoNominaDto.setPersonaCorreoVentas(rs.getString("personaCorreoVentas"));
        return empleadoNominaDto;
    }

    @Override
    public EmpleadoNominaDto mapRow(ResultSet rs, int row){
        return mapEmpleadoNomina(rs, row);
    }
}
