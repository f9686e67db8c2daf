/*
 * Represents a database schema as a statement object. createSchema runs CREATE SCHEMA on a live
 * connection and then reloads the result through the finder, while toSql renders an idempotent
 * script line.
 */
package com.belnovio.cofac.metadata.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

final class SchemaDef extends SqlStatement {

	final private int order;

	static SchemaDef createSchema(Connection connection, String schema, String user, ObjectFinder<SchemaDef> finder) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement("CREATE SCHEMA " + schema + " AUTHORIZATION " + user);
			stmt.executeUpdate();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return finder.findOne(connection, schema, null);
	}

	SchemaDef(String name, String schema, int order) {
		super(name, null, schema);
		this.order = order;
	}

	@Override
	protected StringBuilder appendSql(StringBuilder sqlBuilder) {
		// This class renders its SQL through toSql, which does not call this method.
		throw new UnsupportedOperationException();
	}

	@Override
	String qualifiedName() {
		// Returns the bare name with no schema prefix.
		return name;
	}

	@Override
	String toSql(NameMatcher m) {
		// The authorization role is fixed text, not the user passed to createSchema.
		return "CREATE SCHEMA IF NOT EXISTS " + this.name 
				+ " AUTHORIZATION " + "cofac" + " ;\n";
	}

	int getOrder() {
		return this.order;
	}

}
