/*
 * Lists PostgreSQL sequences from the pg_class catalog and turns each result row into a Sequence
 * through Sequence.create, using the sequence name, owner and the schema passed in for that row.
 */
package com.belnovio.cofac.metadata.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class SequenceQuery extends IndexCatalogLoader {

	protected SequenceQuery(SchemaRegistry registry) {
		super(registry);
	}

	@Override
	protected PreparedStatement createQuery(Connection conn) throws SQLException {
		// relkind 'S' keeps only sequences, across every schema; schema_oid is selected here but
		// readSequence does not read it.
		final String sql = "SELECT c.relname AS sequencename, pg_get_userbyid(c.relowner) AS owner, c.relnamespace AS schema_oid" + " FROM pg_class c" + " WHERE c.relkind='S'";
		return conn.prepareStatement(sql);
	}

	protected Sequence readSequence(Connection conn, ResultSet rs, SchemaDef schema) throws SQLException {
		return Sequence.create(conn, schema, rs.getString("sequencename"), rs.getString("owner"));
	}

	@Override
	protected SqlStatement readRow(Connection conn, ResultSet rs, SchemaDef schema) throws SQLException {
		return readSequence(conn, rs, schema);
	}
}
