/*
 * Caches database objects per schema. The first call to listAll or findOne loads them all with one
 * query. Subclasses supply that query through createQuery and build each object from a row through
 * readRow. load files the objects by schema name, then by object name. A load that throws leaves
 * the cache null, so the next lookup tries again.
 */
package com.belnovio.cofac.metadata.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class IndexCatalogLoader<T extends SqlStatement>
    implements ObjectFinder<T>
{

  protected final SchemaRegistry schemas;
  /**
   * Maps schema name to object name to object, and stays null until the first load.
   */
  protected Map<String, Map<String, T>> cacheBySchema = null;

  @Override
  public Iterable<T> listAll(Connection conn, SchemaDef schema) throws SQLException {
    if (cacheBySchema == null) {
      load(conn);
    }
    // A schema with no rows yields an empty list rather than null. Otherwise the result is a
    // read-only view of the cached values.
    Map<String, T> cached = cacheBySchema.get(schema.getName());
    return cached == null
      ? Collections.emptyList()
      : Collections.unmodifiableCollection(cached.values());
  }

  @Override
  public T findOne(Connection conn, String name, SchemaDef schema) throws SQLException {
    if (cacheBySchema == null) {
      load(conn);
    }
    Map<String, T> cached = cacheBySchema.get(schema.getName());
    return cached == null ? null : cached.get(name);
  }

  protected IndexCatalogLoader(SchemaRegistry schemas) {
    this.schemas = schemas;
  }

  protected void load(Connection conn) throws SQLException {
    // Assigned before the query runs; a load that throws resets it to null so that a later
    // lookup retries.
    cacheBySchema = new HashMap<String, Map<String, T>>();

    PreparedStatement stmt = null;

    try {
      stmt = createQuery(conn);

      DebugLog.log("loading map in " + this.getClass());

      ResultSet rset = stmt.executeQuery();

      while (rset.next()) {
        SchemaDef schema = schemas.getSchemaById(rset.getInt("schema_oid"));
        // Rows whose schema_oid has no entry in the registry are dropped.
        if (schema == null) continue;

        Map<String, T> cached = cacheBySchema.get(schema.getName());
        if (cached == null) {
          cached = new HashMap<String, T>();
          cacheBySchema.put(schema.getName(), cached);
        }

        T node = readRow(conn, rset, schema);

        // If two rows in one schema share a name, the later row replaces the earlier one.
        cached.put(node.getName(), node);
      }
      rset.close();
    } catch (Throwable e) {
      cacheBySchema = null;
      throw e;
    } finally {
      if (stmt != null) stmt.close();
    }
  }

  protected abstract PreparedStatement createQuery(Connection conn) throws SQLException;

  protected abstract T readRow(Connection conn, ResultSet rset, SchemaDef schema) throws SQLException;
}
