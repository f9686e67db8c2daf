/*
 * Builds a new IncidenciaFijaNominaDto from each row of a JDBC result by reading eighteen columns
 * by label and passing each one to the matching setter. Spring's JdbcTemplate calls mapRow once
 * per row, with the cursor already on that row. The mapper keeps no state, so one instance can
 * serve many rows and queries.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class IncidenciaFijaNominaRowMapper implements RowMapper<IncidenciaFijaNominaDto> {

	@Override
	@SneakyThrows
	public IncidenciaFijaNominaDto mapRow(ResultSet rs, int rowNum) {
		IncidenciaFijaNominaDto incidencia = new IncidenciaFijaNominaDto();
		incidencia.setId(rs.getInt("id"));
		incidencia.setCreacion(rs.getTimestamp("creacion"));
		incidencia.setCreador(rs.getString("creador"));
		// getInt returns 0 for a NULL column, so NULL employee and person ids reach the DTO as 0,
		// not null.
		incidencia.setEmpleadoId(rs.getInt("empleadoId"));
		incidencia.setEmpleadoNumero(rs.getInt("empleadoNumero"));
		incidencia.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
		incidencia.setPersonaId(rs.getInt("personaId"));
		incidencia.setPersonaNombre(rs.getString("personaNombre"));
		incidencia.setConcepto(rs.getString("concepto"));
		incidencia.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
		incidencia.setConceptoTipo(rs.getString("conceptoTipo"));
		incidencia.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
		incidencia.setAnio(rs.getInt("anio"));
		incidencia.setPeriodoInicial(rs.getInt("periodoInicial"));
		incidencia.setPeriodoFinal(rs.getInt("periodoFinal"));
		incidencia.setValor(rs.getBigDecimal("valor"));
		// A NULL cancelacion timestamp stays null, unlike the int and boolean columns, which fall
		// back to 0 and false.
		incidencia.setCancelacion(rs.getTimestamp("cancelacion"));
		incidencia.setCancelador(rs.getString("cancelador"));
		return incidencia;
	}
}
