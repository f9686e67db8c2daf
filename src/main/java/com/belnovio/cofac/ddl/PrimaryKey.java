/*
 * Renders its columns in the given order, e.g. "empresa" and "id" give "primary key (empresa,
 * id)".
 */
package com.belnovio.cofac.ddl;

/**
 * The composite primary key of a CreateTable.
 */
public class PrimaryKey {
    protected String[] columns;

    public PrimaryKey(String... columns) {
        this.columns = columns;
    }

    public String toSql() {
        return "primary key (" + String.join(", ", columns) + ")";
    }
}
