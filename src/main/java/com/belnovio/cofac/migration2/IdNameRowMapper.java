/*
 * Maps each result row to a two-element array, reading column 1 as an int and column 2 as a
 * String; a SQL NULL in column 1 comes back as 0. mapRow delegates to toRow.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class IdNameRowMapper implements RowMapper<Object[]> {

	final ChartOfAccountsMigration parent;

	IdNameRowMapper(ChartOfAccountsMigration parent) {
		this.parent = parent;
	}

	public Object[] toRow(ResultSet rs, int rows) {
		try {
			return new Object[] {rs.getInt(1), rs.getString(2)};
		} catch (Throwable ignore) { throw rethrow(ignore); }
	}

	@Override
	public Object[] mapRow(ResultSet rs, int rowNum) {
		return toRow(rs, rowNum);
	}

	/**
	 * The generic cast lets a checked SQLException leave toRow unwrapped, although neither method
	 * declares it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
