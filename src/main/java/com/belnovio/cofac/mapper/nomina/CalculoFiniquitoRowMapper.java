/*
 * Maps one settlement calculation row into a CalculoFiniquitoDto, with its employee, person and
 * receipt columns. Each column is read by label and passed to the matching setter. Dates and the
 * creation timestamp go through converters inherited from RowMapperBase. The receipt series and
 * folio are trimmed and then joined into one combined value.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class CalculoFiniquitoRowMapper extends RowMapperBase<CalculoFiniquitoDto> {
    @Override
    @SneakyThrows
    public CalculoFiniquitoDto mapRow(ResultSet rs, int rowNum) {
        CalculoFiniquitoDto dto = new CalculoFiniquitoDto();
        dto.setId(rs.getInt("id"));
        dto.setCreacion(convertTimestamp(rs.getTimestamp("creacion")));
        dto.setCreador(rs.getString("creador"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
        dto.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
        dto.setEmpleadoRegistroPatronal(rs.getString("empleadoRegistroPatronal"));

        dto.setPersonaId(rs.getInt("personaId"));
        dto.setPersonaRfc(rs.getString("personaRfc"));
        dto.setPersonaNombre(rs.getString("personaNombre"));

        // JDBC getBoolean and getInt return false and 0 for SQL NULL, so here an absent value
        // cannot be told apart from a real one, while getBigDecimal and getString keep null.
        dto.setIndemnizacion(rs.getBoolean("indemnizacion"));
        // These labels are lowercase while others are camelCase; JDBC matches column labels
        // case-insensitively, so both forms resolve.
        dto.setFechaIngreso(convertDate(rs.getDate("fechaingreso")));
        dto.setFechaAltaImss(convertDate(rs.getDate("fechaaltaimss")));
        dto.setFechaBaja(convertDate(rs.getDate("fechabaja")));
        dto.setFechaPago(convertDate(rs.getDate("fechapago")));

        dto.setAnio(rs.getInt("anio"));
        dto.setPeriodo(rs.getInt("periodo"));
        dto.setPeriodicidad(rs.getString("periodicidad"));
        dto.setMotivo(rs.getString("motivo"));

        dto.setSalarioDiario(rs.getBigDecimal("salariodiario"));
        dto.setFactorIntegracion(rs.getBigDecimal("factorintegracion"));
        dto.setSalarioDiarioIntegrado(rs.getBigDecimal("salariodiariointegrado"));
        dto.setSalarioBaseCotizacion(rs.getBigDecimal("salariobasecotizacion"));
        dto.setAntiguedad(rs.getBigDecimal("antiguedad"));
        dto.setAntiguedadEnSemanas(rs.getInt("antiguedadensemanas"));
        dto.setGenerarCfdi(rs.getBoolean("generarcfdi"));
        dto.setDiasPagados(rs.getBigDecimal("diaspagados"));

        dto.setSerie(rs.getString("serie"));
        dto.setFormaPago(rs.getString("formapago"));
        dto.setCondicionesPago(rs.getString("condicionespago"));
        dto.setMetodoPago(rs.getString("metodopago"));
        dto.setCuentaPago(rs.getString("cuentapago"));

        dto.setImporte(rs.getBigDecimal("importe"));
        dto.setParametros(rs.getString("parametros"));

        // ingresoId and ingresoXmlId read 0 when the row has no receipt ids.
        dto.setIngresoId(rs.getInt("ingresoId"));
        dto.setIngresoModalidad(rs.getString("ingresoModalidad"));
        // trimToEmpty turns null into "" and strips surrounding blanks, so the concatenation below
        // never contains the text null; for example, serie " A " and folio "105" give "A105", and
        // a missing serie gives just "105".
        dto.setIngresoSerie(StringUtils.trimToEmpty(rs.getString("ingresoSerie")));
        dto.setIngresoFolio(StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
        // Must run after both setters above because it reads the already trimmed values back from
        // the DTO.
        dto.setIngresoSerieFolio(dto.getIngresoSerie() + dto.getIngresoFolio());
        dto.setIngresoUuid(rs.getString("ingresoUuid"));
        dto.setIngresoXmlId(rs.getInt("ingresoXmlId"));
        dto.setIngresoEnviado(rs.getString("ingresoEnviado"));

        return dto;
    }
}
