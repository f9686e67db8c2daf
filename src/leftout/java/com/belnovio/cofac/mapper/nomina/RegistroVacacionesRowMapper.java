/*
 * Reads one row per call into a new RegistroVacacionesDto from nine columns. These are the same
 * labels RegistroFiniquitoRowMapper reads, so a change to the shared column set affects both
 * mappers.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.RegistroVacacionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class RegistroVacacionesRowMapper implements RowMapper<RegistroVacacionesDto> {

	@Override
	@SneakyThrows
	public RegistroVacacionesDto mapRow(ResultSet rs, int rowNum) {
		RegistroVacacionesDto registroVacaciones = new RegistroVacacionesDto();
		registroVacaciones.setId(rs.getInt("id"));
		// getInt turns a NULL calculoId into 0.
		registroVacaciones.setCalculoId(rs.getInt("calculoId"));
		registroVacaciones.setConcepto(rs.getString("concepto"));
		registroVacaciones.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
		registroVacaciones.setConceptoTipo(rs.getString("conceptoTipo"));
		registroVacaciones.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
		registroVacaciones.setConceptoSatClave(rs.getString("conceptoSatClave"));
		// The two amounts stay null when the column is NULL, and as BigDecimal they keep their
		// scale unchanged.
		registroVacaciones.setImporteExento(rs.getBigDecimal("importeExento"));
		registroVacaciones.setImporteGravado(rs.getBigDecimal("importeGravado"));
		return registroVacaciones;
	}
}
