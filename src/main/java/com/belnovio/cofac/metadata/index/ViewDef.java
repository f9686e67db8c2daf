/*
 * Holds a view's name and its defining query text, and renders them as a CREATE VIEW statement
 * ending with a semicolon and newline.
 */
package com.belnovio.cofac.metadata.index;

final class ViewDef extends SqlStatement {

	private final String query;

	ViewDef(String name, SchemaDef schemaDef, String schema, String query) {
		super(name, schemaDef, schema);
		this.query = query;
	}

	@Override
	protected StringBuilder appendSql(StringBuilder sb) {
		sb.append("CREATE VIEW ").append(getName()).append(" AS ").append(query);
		sb.append(" ;\n");
		return sb;
	}

}
