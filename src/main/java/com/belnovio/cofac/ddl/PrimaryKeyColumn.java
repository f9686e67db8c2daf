/*
 * Column whose SQL fragment marks it as the primary key.
 */
package com.belnovio.cofac.ddl;

public class PrimaryKeyColumn extends Column{
    public PrimaryKeyColumn(String name, String type){
        super(name, type);
    }

    @Override
    public String toSql() {
        // Yields name, a space, type, then " primary key", e.g. "id bigint primary key".
        StringBuilder builder = new StringBuilder();
        builder.append(this.name);
        builder.append(" ");
        builder.append(this.type);
        builder.append(" primary key");
        return builder.toString();
    }
}
