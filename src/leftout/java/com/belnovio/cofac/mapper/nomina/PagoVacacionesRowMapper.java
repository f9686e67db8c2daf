/*
 * Builds one PagoVacacionesDto per result row from nine labelled columns. The mapper holds no
 * state, so Spring's JdbcTemplate can reuse it for every row and query.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class PagoVacacionesRowMapper implements RowMapper<PagoVacacionesDto> {

	@Override
	@SneakyThrows
	public PagoVacacionesDto mapRow(ResultSet rs, int rowNum) {
		PagoVacacionesDto pagoVacaciones = new PagoVacacionesDto();
		pagoVacaciones.setId(rs.getInt("id"));
		pagoVacaciones.setVacacionesId(rs.getInt("vacacionesId"));
		pagoVacaciones.setFechaInicio(rs.getTimestamp("fechaInicio"));
		pagoVacaciones.setFechaTermino(rs.getTimestamp("fechaTermino"));
		pagoVacaciones.setTipoPago(rs.getString("tipoPago"));
		pagoVacaciones.setDiasPago(rs.getBigDecimal("diasPago"));
		pagoVacaciones.setImportePago(rs.getBigDecimal("importePago"));
		// getInt maps NULL to 0, so the caller sees 0 for calculoPagoId and calculoPagoPeriodo
		// when those columns are NULL. The dates and amounts above stay null instead.
		pagoVacaciones.setCalculoPagoId(rs.getInt("calculoPagoId"));
		pagoVacaciones.setCalculoPagoPeriodo(rs.getInt("calculoPagoPeriodo"));
		return pagoVacaciones;
	}
}
