/*
 * Maps each result row to a new PercepcionDto by copying eight columns, read by label, into the
 * matching setters. Spring JDBC calls mapRow once per row when this mapper is passed to a query.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class PercepcionRowMapper implements RowMapper<PercepcionDto> {

	@Override
	@SneakyThrows
	public PercepcionDto mapRow(ResultSet rs, int rowNum) {
		PercepcionDto percepcion = new PercepcionDto();
		percepcion.setId(rs.getInt("id"));
		percepcion.setNominaId(rs.getInt("nominaId"));
		percepcion.setClave(rs.getString("clave"));
		percepcion.setDescripcion(rs.getString("descripcion"));
		percepcion.setSatClave(rs.getString("satClave"));
		// Both amounts are read as BigDecimal, which keeps the column's exact decimal scale. A
		// NULL amount comes back as null.
		percepcion.setImporteGravado(rs.getBigDecimal("importeGravado"));
		percepcion.setImporteExento(rs.getBigDecimal("importeExento"));
		// ingresoId becomes 0 when the column is NULL.
		percepcion.setIngresoId(rs.getInt("ingresoId"));
		return percepcion;
	}
}
