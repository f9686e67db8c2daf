/*
 * Maps one row of an annual payroll calculation query into a CalculoAnualNominaDto: employee
 * identity, period bounds, a calcular flag with its motivo, the income and ISR amounts, and two
 * text fields for the adjustment and a detail payload. mapRow delegates to mapCalculoAnualNomina,
 * which fills a new DTO on each call, so the mapper keeps no state between rows.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper para {@link CalculoAnualNominaDto}.
 * Mapea ResultSet con 35 columnas de la base de datos.
 */
public class CalculoAnualNominaRowMapper implements RowMapper<CalculoAnualNominaDto> {

  @SneakyThrows
  public CalculoAnualNominaDto mapCalculoAnualNomina(ResultSet rs, int rowNum) {
    CalculoAnualNominaDto dto = new CalculoAnualNominaDto();

    // Campos principales
    dto.setId(rs.getInt("id"));
    dto.setEmpleadoId(rs.getInt("empleadoId"));
    dto.setEmpleado(rs.getString("empleado"));
    dto.setRfc(rs.getString("rfc"));
    dto.setNumero(rs.getInt("numero"));
    dto.setPeriodicidad(rs.getString("periodicidad"));
    dto.setAnio(rs.getInt("anio"));
    dto.setTipo(rs.getString("tipo"));
    dto.setPeriodo(rs.getString("periodo"));
    dto.setDesde(rs.getTimestamp("desde"));
    dto.setHasta(rs.getTimestamp("hasta"));
    dto.setContratos(rs.getInt("contratos"));
    dto.setFechaIngreso(rs.getTimestamp("fechaIngreso"));
    dto.setFechaBaja(rs.getTimestamp("fechaBaja"));
    // getBoolean returns false on SQL NULL, so a row with no calcular value reads as not to be
    // calculated.
    dto.setCalcular(rs.getBoolean("calcular"));
    dto.setMotivo(rs.getString("motivo"));

    // Campos de importes
    dto.setTotalPercepciones(rs.getBigDecimal("totalPercepciones"));
    dto.setPercepcionesExentas(rs.getBigDecimal("percepcionesExentas"));
    dto.setDeducciones(rs.getBigDecimal("deducciones"));
    dto.setImpuestoLocal(rs.getBigDecimal("impuestoLocal"));
    dto.setBaseGravable(rs.getBigDecimal("basegravable"));
    dto.setIsrAnual(rs.getBigDecimal("isrAnual"));
    dto.setSubsidioCorrespondido(rs.getBigDecimal("subsidiocorrespondido"));
    dto.setSubsidioEntregado(rs.getBigDecimal("subsidioentregado"));
    dto.setIsrNeto(rs.getBigDecimal("isrneto"));
    dto.setIsrProvisional(rs.getBigDecimal("isrprovisional"));
    dto.setIsrProvisionalSig(rs.getBigDecimal("isrprovisionalsig"));
    dto.setIsrReintegrado(rs.getBigDecimal("isrreintegrado"));
    dto.setIsrReintegradoSig(rs.getBigDecimal("isrreintegradosig"));
    dto.setIsrRetenido(rs.getBigDecimal("isrretenido"));

    // The amount columns use getBigDecimal, which returns null rather than zero on SQL NULL, so
    // any caller that sums these fields must handle null.
    dto.setIsrCargo(rs.getBigDecimal("isrcargo"));
    dto.setIsrFavor(rs.getBigDecimal("isrfavor"));
    dto.setIsrCompensado(rs.getBigDecimal("isrcompensado"));

    // Campos adicionales
    dto.setAjuste(rs.getString("ajuste"));
    dto.setDetalleJson(rs.getString("detalleJson"));

    return dto;
  }

  @Override
  public CalculoAnualNominaDto mapRow(ResultSet rs, int rowNum) {
    return mapCalculoAnualNomina(rs, rowNum);
  }
}
