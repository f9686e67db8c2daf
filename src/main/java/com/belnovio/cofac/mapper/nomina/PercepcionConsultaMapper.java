/*
 * Maps one perception row into a PercepcionConsultaDto. The row carries the perception along with
 * its payroll, income document, person and employee data. mapRow forwards to mapPercepcion. The
 * three payroll dates go through convertDate from RowMapperBase, and serie and folio are merged
 * into one string.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import lombok.val;

import org.apache.commons.lang3.StringUtils;

public class PercepcionConsultaMapper extends RowMapperBase<PercepcionConsultaDto> {

  @SneakyThrows
  public PercepcionConsultaDto mapPercepcion(ResultSet rs, int rowNum) {
    val result = new PercepcionConsultaDto();
    result.setId(rs.getInt("id"));
    result.setClave(rs.getString("clave"));
    result.setDescripcion(rs.getString("descripcion"));
    result.setSatClave(rs.getString("satClave"));
    // Taxed and exempt amounts are BigDecimal and null when the column is SQL NULL. The integer
    // columns differ, because getInt turns SQL NULL into 0.
    result.setImporteGravado(rs.getBigDecimal("importeGravado"));
    result.setImporteExento(rs.getBigDecimal("importeExento"));
    result.setNominaId(rs.getInt("nominaId"));
    result.setNominaFechaPago(convertDate(rs.getDate("nominaFechaPago")));
    result.setNominaFechaInicialPago(convertDate(rs.getDate("nominaFechaInicialPago")));
    result.setNominaFechaFinalPago(convertDate(rs.getDate("nominaFechaFinalPago")));
    result.setNominaDiasPagados(rs.getInt("nominaDiasPagados"));
    result.setNominaAntiguedad(rs.getInt("nominaAntiguedad"));
    result.setIngresoId(rs.getInt("ingresoId"));
    // The issue timestamp is stored as the raw java.sql.Timestamp without the conversion helper,
    // and is null for SQL NULL.
    result.setIngresoFechaExpedicion(rs.getTimestamp("ingresoFechaExpedicion"));
    // trimToEmpty turns null into an empty string and strips surrounding whitespace before the
    // join. Serie " A " with folio "123" gives "A123", a null serie with folio "123" gives "123",
    // and both null give an empty string rather than "nullnull".
    result.setIngresoSerieFolio(StringUtils.trimToEmpty(rs.getString("ingresoSerie")) +
            StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
    result.setIngresoUuid(rs.getString("ingresoUuid"));
    result.setIngresoStatus(rs.getString("ingresoStatus"));
    result.setPersonaId(rs.getInt("personaId"));
    result.setPersonaNombre(rs.getString("personaNombre"));
    result.setPersonaRfc(rs.getString("personaRfc"));
    result.setEmpleadoId(rs.getInt("empleadoId"));
    result.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    result.setEmpleadoRegistroPatronal(rs.getString("empleadoRegistroPatronal"));
    result.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
    return result;
  }

  @Override
  public PercepcionConsultaDto mapRow(ResultSet rs, int rowNum) {
    return mapPercepcion(rs, rowNum);
  }
}
