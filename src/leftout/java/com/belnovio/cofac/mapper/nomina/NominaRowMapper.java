/*
 * Copies one row of a JDBC result into a new NominaDto, reading ten columns by label. Spring calls
 * mapRow once per row, so the query has to alias its columns with exactly these names.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.NominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class NominaRowMapper implements RowMapper<NominaDto> {

	@Override
	@SneakyThrows
	public NominaDto mapRow(ResultSet rs, int rowNum) {
		NominaDto nomina = new NominaDto();
		// A NULL id comes back from getInt as 0. The timestamp and BigDecimal columns below keep
		// NULL as null.
		nomina.setId(rs.getInt("id"));
		nomina.setTipo(rs.getString("tipo"));
		nomina.setFechaPago(rs.getTimestamp("fechaPago"));
		nomina.setFechaInicialPago(rs.getTimestamp("fechaInicialPago"));
		nomina.setFechaFinalPago(rs.getTimestamp("fechaFinalPago"));
		nomina.setDiasPagados(rs.getBigDecimal("diasPagados"));
		nomina.setAntiguedad(rs.getBigDecimal("antiguedad"));
		nomina.setSalarioDiarioIntegrado(rs.getBigDecimal("salarioDiarioIntegrado"));
		nomina.setSalarioBaseCotizacion(rs.getBigDecimal("salarioBaseCotizacion"));
		nomina.setRegistroPatronal(rs.getString("registroPatronal"));
		return nomina;
	}
}
