/*
 * Collects Column objects and an optional PrimaryKey through chained calls and renders them into
 * one statement; foreign keys are built separately.
 */
package com.belnovio.cofac.ddl;

import java.util.ArrayList;
import java.util.List;

/**
 * A "create table" statement: the columns in the order added, then the primary key if one was
 * set.
 */
public class CreateTable {
    protected String name;
    protected List<Column> columns = new ArrayList<Column>();
    protected PrimaryKey primaryKey;

    public CreateTable(String name) {
        this.name = name;
    }

    /**
     * Columns are never deduplicated or reordered; each call appends one.
     */
    public CreateTable addColumn(Column column) {
        this.columns.add(column);
        return this;
    }

    /**
     * A later call replaces the earlier key.
     */
    public CreateTable setPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public String toSql() {
        StringBuilder builder = new StringBuilder();
        builder.append("create table ");
        builder.append(this.name);
        builder.append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(columns.get(i).toSql());
        }
        // E.g. table archivo with "id int", nullable "nombre varchar(128)" and key id gives
        // "create table archivo (id int not null, nombre varchar(128), primary key (id))".
        if (primaryKey != null) {
            builder.append(", ");
            builder.append(primaryKey.toSql());
        }
        builder.append(")");
        return builder.toString();
    }
}
