/*
 * Spring RowMapper that builds a VentaDto from the first four result columns by position: id,
 * subtotal, impuestos and total. mapRow only delegates to mapSale, so the query's projection must
 * list those columns in that order.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class SaleRowMapper implements RowMapper<VentaDto> {
	final VentaImpuestosJsonMigration owner;

	SaleRowMapper(VentaImpuestosJsonMigration owner) {
		this.owner = owner;
	}

	public VentaDto mapSale(ResultSet rs, int rn) throws SQLException {
		VentaDto r = new VentaDto();
		r.setId(rs.getInt(1));
		r.setSubtotal(rs.getBigDecimal(2));
		r.setImpuestos(rs.getBigDecimal(3));
		r.setTotal(rs.getBigDecimal(4));
		return r;
	}

	@Override
	public VentaDto mapRow(ResultSet rs, int rn) throws SQLException {
		return mapSale(rs, rn);
	}

}
