/*
 * RowMapper returning each row as a three-element array read by position: int, BigDecimal, String.
 * JDBC getInt turns SQL NULL into 0. mapRow only delegates to mapValues.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class TripleRowMapper implements RowMapper<Object[]> {
	final CompletionDateMigration owner;

	TripleRowMapper(CompletionDateMigration owner) {
		this.owner = owner;
	}

	public Object[] mapValues(ResultSet rs, int rn) throws SQLException {
		return new Object[] { rs.getInt(1), rs.getBigDecimal(2), rs.getString(3) };
	}

	@Override
	public Object[] mapRow(ResultSet rs, int rn) throws SQLException {
		return mapValues(rs, rn);
	}

}
