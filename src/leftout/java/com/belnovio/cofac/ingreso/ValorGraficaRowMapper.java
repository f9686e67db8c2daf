/*
 * Maps each result row's nombre and suma columns into a ValorParaGraficaDto, one DTO per row.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cofac.dto.empresa.support.ValorParaGraficaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class ValorGraficaRowMapper implements RowMapper<ValorParaGraficaDto> {

	final CfdiXmlBuilder dao;

	ValorGraficaRowMapper(CfdiXmlBuilder dao) {
		this.dao = dao;
	}

	@Override
	public ValorParaGraficaDto mapRow(ResultSet rs, int rowNum) throws SQLException {
		ValorParaGraficaDto dto = new ValorParaGraficaDto();
		dto.setNombre(rs.getString("nombre"));
		// suma is read as a BigDecimal, so an SQL NULL yields null rather than zero.
		dto.setSuma(rs.getBigDecimal("suma"));
		return dto;
	}
}
