/*
 * Turns each row's nombre and suma columns into a ValorParaGraficaDto that holds a chart value.
 */
package com.belnovio.cofac.dao;

import com.belnovio.cofac.dto.empresa.support.ValorParaGraficaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class ValorGraficaRowMapper implements RowMapper<ValorParaGraficaDto> {
	final CfdiXmlBuilder dao;

	ValorGraficaRowMapper(CfdiXmlBuilder dao){
		this.dao = dao;
	}

	/**
	 * getBigDecimal keeps the sum's exact decimal value and returns null for SQL NULL, so a null
	 * suma stays null on the dto.
	 */
	public ValorParaGraficaDto mapValorGrafica(final ResultSet rs,final int rowNum) throws SQLException{
		final ValorParaGraficaDto valor = new ValorParaGraficaDto();
		valor.setNombre(rs.getString("nombre"));
		valor.setSuma(rs.getBigDecimal("suma"));
		return valor;
	}
	@Override
	public ValorParaGraficaDto mapRow(ResultSet rs, int rowNum) throws SQLException {
		return mapValorGrafica(rs, rowNum);
	}
}
