/*
 * Holds an expression together with its placeholder values and hands those values to the query
 * when it is rendered.
 */
package com.belnovio.querier.projection;

import com.belnovio.querier.Query;

import java.util.Arrays;
import java.util.List;

/**
 * An SQL expression read under an alias; "[]" stands for the query's schema and each "?" takes
 * the next value.
 */
public class SqlProjection implements Projection {

	private final String sql;
	private final String alias;
	private final Object[] values;

	public SqlProjection(String sql, String alias, Object... values) {
		this.sql = sql;
		this.alias = alias;
		this.values = values;
	}

	public String getSql() {
		return sql;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String toSql(Query query, List<Object> args) {
		// values is null only when a caller passes null explicitly for the varargs; in that case
		// no parameters are added.
		if (values != null) {
			args.addAll(Arrays.asList(values));
		}
		String resolved = query.resolveSchema(sql);
		return alias != null ? resolved + " as " + alias : resolved;
	}
}
