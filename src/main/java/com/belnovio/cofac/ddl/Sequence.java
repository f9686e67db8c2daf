/*
 * Renders just the name, with no start or increment clause, so the database's defaults apply.
 */
package com.belnovio.cofac.ddl;

/**
 * A "create sequence" statement.
 */
public class Sequence {
    protected String name;

    public Sequence(String name) {
        this.name = name;
    }

    public String toSql() {
        return "create sequence " + this.name;
    }
}
