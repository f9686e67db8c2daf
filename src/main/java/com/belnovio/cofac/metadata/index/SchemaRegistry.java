/*
 * Reads schemas from pg_namespace on first use and caches them by name for the object's lifetime,
 * so later calls never query again. Lookups by name and the ObjectFinder methods read this cache.
 * nextBatch walks one shared iterator over it and refills a second map that getSchemaById reads,
 * so ids resolve only within the latest batch.
 */
package com.belnovio.cofac.metadata.index;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads the non-system schemas of a PostgreSQL database once and serves them by name or in batches.
 */
class SchemaRegistry implements ObjectFinder {
    /**
     * Null until the first lookup triggers loadSchemas; once non-null, the map is never reloaded.
     */
    protected Map<String, SchemaDef> schemasByName = null;
    private final Map<Integer, SchemaDef> schemasByOid = new HashMap<>();
    /**
     * Created once and never reset, so after the last schema every further nextBatch returns an
     * empty collection.
     */
    private Iterator<SchemaDef> schemaIterator;

    public Collection<SchemaDef> getSchemas(Connection conn, SchemaDef context) throws SQLException {
        if (schemasByName == null) {
            loadSchemas(conn);
        }
        return Collections.unmodifiableCollection(schemasByName.values());
    }

    public SchemaDef getSchema(Connection conn, String schemaName, SchemaDef context) throws SQLException {
        if (schemasByName == null) {
            loadSchemas(conn);
        }
        return schemasByName.get(schemaName);
    }

    /**
     * With three cached schemas and batchSize 2, the first call returns two, the second one, and
     * later calls none.
     */
    public Collection<SchemaDef> nextBatch(Connection conn, int batchSize) throws SQLException {
        if(schemaIterator==null){
            schemaIterator = getSchemas(conn, null).iterator();
        }
        schemasByOid.clear();
        while(schemaIterator.hasNext() && schemasByOid.size() < batchSize){
            SchemaDef s = schemaIterator.next();
            schemasByOid.put(s.getOrder(), s);
        }
        return Collections.unmodifiableCollection(schemasByOid.values());
    }

    /**
     * Returns null for ids outside the current batch, including before the first nextBatch call.
     */
    public SchemaDef getSchemaById(int id) {
        return schemasByOid.get(id);
    }

    private void loadSchemas(Connection conn) throws SQLException {
        this.schemasByName = new HashMap<>();
        PreparedStatement st1 = null;
        try {
            // Leaves out pg_ system schemas and information_schema, and resolves the owner to a
            // role name.
            st1 = conn.prepareStatement("SELECT nspname AS schemaname, pg_get_userbyid(nspowner) AS owner, oid FROM pg_namespace WHERE nspname NOT LIKE 'pg_%' AND nspname <> 'information_schema'");
            ResultSet rs1 = st1.executeQuery();
            while (rs1.next()) {
                String schemaName = rs1.getString("schemaname");
                schemasByName.put(schemaName, new SchemaDef(rs1.getString("schemaname"), rs1.getString("owner"), rs1.getInt("oid")));
            }
            rs1.close();
        } finally {
            if(st1!=null) st1.close();
        }
    }

    @Override
    public SqlStatement findOne(Connection conn, String name, SchemaDef schema) throws SQLException {
        return getSchema(conn, name, schema);
    }

    @Override
    public Iterable listAll(Connection conn, SchemaDef schema) throws SQLException {
        return getSchemas(conn, schema);
    }
}
