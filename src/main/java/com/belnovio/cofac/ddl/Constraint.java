/*
 * Base for SQL constraint definitions: a name fixed at construction, plus target and columns set
 * through chained setters, rendered by subclasses.
 */
package com.belnovio.cofac.ddl;

public abstract class Constraint {
    protected String name;
    protected String target;
    protected String[] columns;

    public Constraint(String name) {
        this.name = name;
    }

    public Constraint withTarget(String target) {
        this.target = target;
        return this;
    }

    /**
     * Keeps the passed array itself, without copying it.
     */
    public Constraint withColumns(String... columns) {
        this.columns = columns;
        return this;
    }

    public abstract String toSql();
}
