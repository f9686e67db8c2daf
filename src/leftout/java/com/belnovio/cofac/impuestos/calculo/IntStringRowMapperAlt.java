/*
 * Maps a two-column result row to an Object array of the first column as an int and the second as
 * a String.
 */
package com.belnovio.cofac.impuestos.calculo;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class IntStringRowMapperAlt implements RowMapper<Object[]> {
	
	final CalculoImpuestosServiceImpl query;
	IntStringRowMapperAlt(CalculoImpuestosServiceImpl query) {
		this.query = query;
	}

	@Override
	@SneakyThrows
    public Object[] mapRow(ResultSet rs, int rowNum) {
		// Per JDBC, a NULL first column becomes 0 and a NULL second column becomes null.
		// SQLException is rethrown undeclared through @SneakyThrows.
		return new Object[] { rs.getInt(1), rs.getString(2) };
	}
}
