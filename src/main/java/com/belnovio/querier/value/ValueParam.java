/*
 * Each of the two factories sets only one of the fields; isPlain tells the caller whether to write
 * getSql as text or to add getValue as a parameter.
 */
package com.belnovio.querier.value;

/**
 * An argument of a function written into an UPDATE: plain SQL (a column) or a value that goes as
 * a parameter.
 */
public class ValueParam {

	private final String sql;
	private final Object value;

	private ValueParam(String sql, Object value) {
		this.sql = sql;
		this.value = value;
	}

	public static ValueParam plain(String sql) {
		return new ValueParam(sql, null);
	}

	public static ValueParam param(Object value) {
		return new ValueParam(null, value);
	}

	public boolean isPlain() {
		return sql != null;
	}

	public String getSql() {
		return sql;
	}

	public Object getValue() {
		return value;
	}
}
