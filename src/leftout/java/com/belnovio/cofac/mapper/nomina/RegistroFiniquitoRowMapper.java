/*
 * Converts each row of a query result into a RegistroFiniquitoDto by reading nine labelled
 * columns. The labels are the same ones RegistroVacacionesRowMapper reads, so a query can be
 * pointed at either mapper only if it exposes all nine aliases.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class RegistroFiniquitoRowMapper implements RowMapper<RegistroFiniquitoDto> {

	@Override
	@SneakyThrows
	public RegistroFiniquitoDto mapRow(ResultSet rs, int rowNum) {
		RegistroFiniquitoDto registroFiniquito = new RegistroFiniquitoDto();
		registroFiniquito.setId(rs.getInt("id"));
		registroFiniquito.setCalculoId(rs.getInt("calculoId"));
		registroFiniquito.setConcepto(rs.getString("concepto"));
		registroFiniquito.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
		registroFiniquito.setConceptoTipo(rs.getString("conceptoTipo"));
		// getBoolean returns false for a NULL conceptoVirtual, so that case reads as false in the
		// DTO.
		registroFiniquito.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
		registroFiniquito.setConceptoSatClave(rs.getString("conceptoSatClave"));
		registroFiniquito.setImporteExento(rs.getBigDecimal("importeExento"));
		registroFiniquito.setImporteGravado(rs.getBigDecimal("importeGravado"));
		return registroFiniquito;
	}
}
