/*
 * Holds only static factories, and the private constructor prevents instances. The aggregates and
 * distinct wrap the property text as given: sum("e.total", "total") writes "sum(e.total) as
 * total".
 */
package com.belnovio.querier.projection;

/**
 * Factory of the columns of a SELECT.
 */
public class Projections {

	private Projections() {
	}

	/**
	 * Each call returns a new, empty list.
	 */
	public static ProjectionList createList() {
		return new ProjectionList();
	}

	/**
	 * Without an alias, the column is labelled by the part after its last dot.
	 */
	public static PropertyProjection property(String property) {
		return new PropertyProjection(property, null);
	}

	public static PropertyProjection property(String property, String alias) {
		return new PropertyProjection(property, alias);
	}

	/**
	 * An SQL expression; "[]" stands for the schema and each "?" takes the next value.
	 */
	public static SqlProjection sql(String sql, String alias, Object... values) {
		return new SqlProjection(sql, alias, values);
	}

	/**
	 * SQL with parameters: free("case when x <= ? then y else 0 end", "alias", value).
	 */
	public static SqlProjection free(String sql, String alias, Object... values) {
		// Builds the same SqlProjection as sql, so the two names are interchangeable.
		return new SqlProjection(sql, alias, values);
	}

	/**
	 * Without an alias the expression has no label, and getAlias returns null.
	 */
	public static SqlProjection count(String property) {
		return new SqlProjection("count(" + property + ")", null);
	}

	public static SqlProjection count(String property, String alias) {
		return new SqlProjection("count(" + property + ")", alias);
	}

	public static SqlProjection sum(String property) {
		return new SqlProjection("sum(" + property + ")", null);
	}

	public static SqlProjection sum(String property, String alias) {
		return new SqlProjection("sum(" + property + ")", alias);
	}

	public static SqlProjection max(String property) {
		return new SqlProjection("max(" + property + ")", null);
	}

	public static SqlProjection max(String property, String alias) {
		return new SqlProjection("max(" + property + ")", alias);
	}

	public static SqlProjection min(String property) {
		return new SqlProjection("min(" + property + ")", null);
	}

	public static SqlProjection min(String property, String alias) {
		return new SqlProjection("min(" + property + ")", alias);
	}

	/**
	 * Takes one property and never an alias; the result is, for example, "distinct e.id".
	 */
	public static SqlProjection distinct(String property) {
		return new SqlProjection("distinct " + property, null);
	}
}
