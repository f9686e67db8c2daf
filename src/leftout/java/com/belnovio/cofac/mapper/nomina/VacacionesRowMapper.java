/*
 * Maps each row of a query result to a new VacacionesDto by reading fourteen labelled columns.
 * Spring's JdbcTemplate calls mapRow once per row, and the mapper keeps nothing between calls.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class VacacionesRowMapper implements RowMapper<VacacionesDto> {

	@Override
	@SneakyThrows
	public VacacionesDto mapRow(ResultSet rs, int rowNum) {
		VacacionesDto vacaciones = new VacacionesDto();
		vacaciones.setId(rs.getInt("id"));
		vacaciones.setEmpleadoId(rs.getInt("empleadoId"));
		vacaciones.setEmpleadoNumero(rs.getInt("empleadoNumero"));
		vacaciones.setPersonaId(rs.getInt("personaId"));
		vacaciones.setPersonaNombre(rs.getString("personaNombre"));
		// version, anio and the whole-day counts use getInt, so NULL arrives as 0. Only
		// proporcionDiasDevengados and diasPagados are BigDecimal, which allows fractional values
		// such as 7.5.
		vacaciones.setVersion(rs.getInt("version"));
		vacaciones.setAnio(rs.getInt("anio"));
		vacaciones.setFechaAniversario(rs.getTimestamp("fechaAniversario"));
		vacaciones.setAntiguedadAniversario(rs.getInt("antiguedadAniversario"));
		vacaciones.setDiasVacaciones(rs.getInt("diasVacaciones"));
		vacaciones.setDiasDevengados(rs.getInt("diasDevengados"));
		vacaciones.setProporcionDiasDevengados(rs.getBigDecimal("proporcionDiasDevengados"));
		vacaciones.setDiasPagados(rs.getBigDecimal("diasPagados"));
		// getBoolean returns false for a NULL completado, so such a row reads as not completed.
		vacaciones.setCompletado(rs.getBoolean("completado"));
		return vacaciones;
	}
}
