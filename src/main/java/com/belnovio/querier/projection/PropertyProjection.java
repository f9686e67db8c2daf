/*
 * Writes a column reference as given, adds "as alias" only when an alias was passed, and never
 * adds parameters.
 */
package com.belnovio.querier.projection;

import com.belnovio.querier.Query;

import java.util.List;

/**
 * A column of a table, "e.nombre", read under its own name or under an alias.
 */
public class PropertyProjection implements Projection {

	private final String property;
	private final String alias;

	public PropertyProjection(String property, String alias) {
		this.property = property;
		this.alias = alias;
	}

	public String getProperty() {
		return property;
	}

	/**
	 * Without an alias the column keeps its name: "e.nombre" is read as "nombre".
	 */
	@Override
	public String getAlias() {
		// With no dot, lastIndexOf gives -1 and the whole property becomes the label; for
		// "e.nombre" the dot is at index 1, so the label starts at index 2.
		return alias != null ? alias : property.substring(property.lastIndexOf('.') + 1);
	}

	@Override
	public String toSql(Query query, List<Object> args) {
		return alias != null ? property + " as " + alias : property;
	}
}
