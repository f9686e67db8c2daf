/*
 * Collects join conditions in insertion order and renders them after the join keyword; the caller
 * supplies the table text, so qualifying the table is done outside this class.
 */
package com.belnovio.querier.table;

import java.util.ArrayList;
import java.util.List;

/**
 * A table joined to a query, "nombre as alias", on one or more equal columns.
 */
public class JoinTable {

	public enum TYPE {
		LEFT("left join"), INNER("inner join"), RIGHT("right join"), FULL("full join");

		private final String sql;

		TYPE(String sql) {
			this.sql = sql;
		}
	}

	private final String table;
	private final TYPE type;
	/**
	 * Each entry is a two-element array, with the target at index 0 and the source at index 1.
	 */
	private final List<String[]> conditions = new ArrayList<>();

	public JoinTable(String table, TYPE type) {
		this.table = table;
		this.type = type;
	}

	/**
	 * Joins on target = source, e.g. addCondition("cfdi.calculo_id", "e.calculo_id").
	 */
	public JoinTable addCondition(String target, String source) {
		conditions.add(new String[]{target, source});
		return this;
	}

	public String getTable() {
		return table;
	}

	/**
	 * The join's SQL, with the table already qualified by the caller.
	 */
	public String toSql(String qualifiedTable) {
		StringBuilder sb = new StringBuilder(type.sql).append(' ').append(qualifiedTable).append(" on ");
		// Conditions after the first are prefixed with "and": two conditions give "left join t as
		// c on a = b and x = y".
		for (int i = 0; i < conditions.size(); i++) {
			if (i > 0) {
				sb.append(" and ");
			}
			sb.append(conditions.get(i)[0]).append(" = ").append(conditions.get(i)[1]);
		}
		return sb.toString();
	}
}
