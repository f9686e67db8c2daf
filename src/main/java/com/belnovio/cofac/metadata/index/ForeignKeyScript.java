/*
 * Holds one table constraint and renders it as an ALTER TABLE ... ADD CONSTRAINT statement ending
 * in " ;" and a newline.
 */
package com.belnovio.cofac.metadata.index;

/**
 * SQL script for ALTER TABLE ... ADD CONSTRAINT
 */
final class ForeignKeyScript extends SqlStatement {

  private final String tableName;
  private final String constraintSql;

  final char kind;

  ForeignKeyScript(String name, SchemaDef schema, String tableName, String owner, String constraintSql, char kind) {
    super(name, schema, owner);
    this.tableName = tableName;
    // Drops this schema's qualifier from referenced tables, so " REFERENCES app.users(id)" in
    // schema app becomes " REFERENCES users(id)"; other schemas stay qualified.
    this.constraintSql = constraintSql.replace(" REFERENCES " + schema.getName() + ".", " REFERENCES ");
    this.kind = kind;
  }

  @Override
  protected StringBuilder appendSql(StringBuilder sqlBuilder) {
    sqlBuilder.append("ALTER TABLE ");
    sqlBuilder.append(tableName);
    sqlBuilder.append(" ADD CONSTRAINT ");
    sqlBuilder.append(name);
    sqlBuilder.append(" ");
    sqlBuilder.append(constraintSql);
    sqlBuilder.append(" ;\n");
    return sqlBuilder;
  }
}
