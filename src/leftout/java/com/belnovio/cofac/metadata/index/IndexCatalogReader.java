/*
 * Reads every index that does not back a primary key from the PostgreSQL catalogs pg_index and
 * pg_class. Each row becomes an IndexStatement that holds the index name, its schema, its table's
 * name and the definition text from pg_get_indexdef.
 */
package com.belnovio.cofac.metadata.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class IndexCatalogReader extends IndexCatalogLoader {

  private final TableRegistry tables;

  protected IndexCatalogReader(SchemaRegistry schemas, TableRegistry tables) {
    super(schemas);
    this.tables = tables;
  }

  @Override
  protected PreparedStatement createQuery(Connection conn) throws SQLException {
    // schema_oid is the index's own namespace, and load uses it to file the index under its
    // schema.
    return conn.prepareStatement(
        "SELECT x.indrelid AS table_oid, i.relname AS indexname," +
            " pg_get_indexdef(i.oid) AS indexdef, i.relnamespace AS schema_oid" +
            " FROM pg_index x" +
            " JOIN pg_class i ON i.oid = x.indexrelid" +
            " WHERE i.relkind = 'i'::\"char\" AND NOT x.indisprimary "
    );
  }

  protected IndexStatement readIndex(Connection conn, ResultSet rset, SchemaDef schema) throws SQLException {
    // table_oid must resolve in the table registry, because the table's name is read from the
    // result right away.
    SchemaNode table = tables.getTableById(rset.getInt("table_oid"));
    return new IndexStatement(
        rset.getString("indexname"),
        schema,
        table.getName(),
        rset.getString("indexdef")
    );
  }

  @Override
  protected SqlStatement readRow(Connection conn, ResultSet rset, SchemaDef schema) throws SQLException {
    return readIndex(conn, rset, schema);
  }

}
