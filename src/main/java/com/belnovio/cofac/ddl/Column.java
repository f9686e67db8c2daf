/*
 * Renders one column definition for CreateTable.toSql, which joins the columns in the order they
 * were added.
 */
package com.belnovio.cofac.ddl;

/**
 * A column of a CreateTable. Columns are "not null" unless built as nullable.
 */
public class Column {
    protected String name;
    protected String type;
    protected boolean nullable;

    public Column(String name, String type) {
        this(name, type, false);
    }

    /**
     * The nullable flag only controls whether " not null" is appended.
     */
    public Column(String name, String type, boolean nullable) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
    }

    /**
     * E.g. "alias" and "varchar(128)" give "alias varchar(128) not null".
     */
    public String toSql() {
        StringBuilder builder = new StringBuilder();
        // The name and type are copied as given, with a single space between them, and the type
        // text is not checked.
        builder.append(this.name);
        builder.append(" ");
        builder.append(this.type);
        if (!this.nullable) {
            builder.append(" not null");
        }
        return builder.toString();
    }
}
