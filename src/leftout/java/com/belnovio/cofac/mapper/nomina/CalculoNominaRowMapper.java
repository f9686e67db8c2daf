/*
 * Maps each row of a payroll run query into a CalculoNominaDto through mapRow, which delegates to
 * mapCalculoNomina. That method reads the run's period, dates, total, adjustment flags, employee
 * count and timbrado amount column by column.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper para {@link CalculoNominaDto}.
 * Mapea ResultSet con 14 columnas.
 */
public class CalculoNominaRowMapper implements RowMapper<CalculoNominaDto> {

  @SneakyThrows
  public CalculoNominaDto mapCalculoNomina(ResultSet rs, int rowNum) {
    CalculoNominaDto dto = new CalculoNominaDto();
    dto.setId(rs.getInt("id"));
    dto.setCreacion(rs.getTimestamp("creacion"));
    dto.setCreador(rs.getString("creador"));
    dto.setAnio(rs.getInt("anio"));
    dto.setPeriodo(rs.getInt("periodo"));
    dto.setPeriodicidad(rs.getString("periodicidad"));
    dto.setInicio(rs.getTimestamp("inicio"));
    dto.setTermino(rs.getTimestamp("termino"));
    dto.setPago(rs.getTimestamp("pago"));
    dto.setTotal(rs.getBigDecimal("total"));
    // The two adjustment flags read false when the column is SQL NULL, and empleados reads 0, so
    // an unset value looks the same as an explicit false or zero.
    dto.setAjusteSubsidio(rs.getBoolean("ajustesubsidio"));
    dto.setAjusteIsr(rs.getBoolean("ajusteisr"));
    dto.setEmpleados(rs.getInt("empleados"));
    dto.setTimbrado(rs.getBigDecimal("timbrado"));
    return dto;
  }

  @Override
  public CalculoNominaDto mapRow(ResultSet rs, int rowNum) {
    return mapCalculoNomina(rs, rowNum);
  }
}
