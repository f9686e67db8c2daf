/*
 * Builds index DDL through chained setters; onTable and setColumns must both be called before
 * toSql.
 */
package com.belnovio.cofac.ddl;

/**
 * A "create index" statement, unique when built so.
 */
public class CreateIndex {
    protected String name;
    protected boolean unique;
    protected String table;
    protected String[] columns;

    public CreateIndex(String name, boolean unique) {
        this.name = name;
        this.unique = unique;
    }

    public CreateIndex onTable(String table) {
        this.table = table;
        return this;
    }

    public CreateIndex setColumns(String... columns) {
        this.columns = columns;
        return this;
    }

    public String toSql() {
        // E.g. "ix_a", unique, on "archivo" with "nombre" and "ruta" gives "create unique index
        // ix_a on archivo (nombre, ruta)". A null columns array makes String.join throw
        // NullPointerException.
        return "create " + (unique ? "unique " : "") + "index " + name + " on " + table + " (" + String.join(", ", columns) + ")";
    }
}
