/*
 * Builds foreign key DDL through chained setters. target, columns and name are inherited from
 * Constraint and are set by onTable, setColumns and the constructor.
 */
package com.belnovio.cofac.ddl;

/**
 * A foreign key, added with "alter table" once every table exists.
 */
public class ForeignKey extends Constraint {
    protected String refTable;
    protected String[] refColumns;

    public ForeignKey(String name) {
        super(name);
    }

    /**
     * Names the table that receives the constraint, stored in target.
     */
    public ForeignKey onTable(String table) {
        this.target = table;
        return this;
    }

    public ForeignKey setColumns(String... columns) {
        this.columns = columns;
        return this;
    }

    /**
     * refTable and refColumns must be set before toSql. In SQL, refColumns pair position by
     * position with columns, but nothing here checks that the counts match.
     */
    public ForeignKey setRefTable(String refTable) {
        this.refTable = refTable;
        return this;
    }

    public ForeignKey setRefColumns(String... refColumns) {
        this.refColumns = refColumns;
        return this;
    }

    /**
     * E.g. "alter table certificadosat add constraint certificadosat_archivocer_id_fk foreign key
     * (archivocer_id) references archivo (id)".
     */
    @Override
    public String toSql() {
        return "alter table " + target + " add constraint " + name + " foreign key (" + String.join(", ", columns)
                + ") references " + refTable + " (" + String.join(", ", refColumns) + ")";
    }
}
