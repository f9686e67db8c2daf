/*
 * Flattens one row of a deduction lookup into a DeduccionConsultaDto; the row carries the
 * deduction along with its nomina, ingreso, persona and empleado columns. mapRow forwards to
 * mapDeduccionConsulta. The three nomina dates pass through convertDate from RowMapperBase, the
 * expedition timestamp is set as returned, and serie and folio are merged into one field.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class DeduccionConsultaRowMapper extends RowMapperBase<DeduccionConsultaDto> {

    @SneakyThrows
    public DeduccionConsultaDto mapDeduccionConsulta(ResultSet rs, int row){
        DeduccionConsultaDto deduccionConsultaDto = new DeduccionConsultaDto();
        deduccionConsultaDto.setId(rs.getInt("id"));
        deduccionConsultaDto.setClave(rs.getString("clave"));
        deduccionConsultaDto.setDescripcion(rs.getString("descripcion"));
        deduccionConsultaDto.setSatClave(rs.getString("satClave"));
        deduccionConsultaDto.setImporteGravado(rs.getBigDecimal("importeGravado"));
        deduccionConsultaDto.setImporteExento(rs.getBigDecimal("importeExento"));
        deduccionConsultaDto.setNominaId(rs.getInt("nominaId"));
        deduccionConsultaDto.setNominaFechaPago(convertDate(rs.getDate("nominaFechaPago")));
        deduccionConsultaDto.setNominaFechaInicialPago(convertDate(rs.getDate("nominaFechaInicialPago")));
        deduccionConsultaDto.setNominaFechaFinalPago(convertDate(rs.getDate("nominaFechaFinalPago")));
        deduccionConsultaDto.setNominaDiasPagados(rs.getInt("nominaDiasPagados"));
        deduccionConsultaDto.setNominaAntiguedad(rs.getInt("nominaAntiguedad"));
        deduccionConsultaDto.setIngresoId(rs.getInt("ingresoId"));
        // ingresoFechaExpedicion is set to the java.sql.Timestamp exactly as getTimestamp returns
        // it, with no convertTimestamp step. A NULL column therefore gives null.
        deduccionConsultaDto.setIngresoFechaExpedicion(rs.getTimestamp("ingresoFechaExpedicion"));
        // trimToEmpty turns null into an empty string and strips surrounding whitespace. For
        // example, serie " A " with folio "105" gives "A105", a null serie gives just the folio,
        // and two nulls give an empty string, never null.
        deduccionConsultaDto.setIngresoSerieFolio(StringUtils.trimToEmpty(rs.getString("ingresoSerie")) + StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
        deduccionConsultaDto.setIngresoUuid(rs.getString("ingresoUuid"));
        deduccionConsultaDto.setIngresoStatus(rs.getString("ingresoStatus"));
        deduccionConsultaDto.setPersonaId(rs.getInt("personaId"));
        deduccionConsultaDto.setPersonaNombre(rs.getString("personaNombre"));
        deduccionConsultaDto.setPersonaRfc(rs.getString("personaRfc"));
        deduccionConsultaDto.setEmpleadoId(rs.getInt("empleadoId"));
        deduccionConsultaDto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
        deduccionConsultaDto.setEmpleadoRegistroPatronal(rs.getString("empleadoRegistroPatronal"));
        deduccionConsultaDto.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
        return deduccionConsultaDto;
    }

    @Override
    public DeduccionConsultaDto mapRow(ResultSet rs, int row){
        return mapDeduccionConsulta(rs, row);
    }
}
