/*
 * Base for named SQL objects tied to a schema that render themselves as text. toSql hands a new
 * StringBuilder to the dialect-aware appendSql, which by default ignores the dialect and calls the
 * subclass's one-argument appendSql.
 */
package com.belnovio.cofac.metadata.index;

/**
 * Represents any SQL statement type.
 */
abstract class SqlStatement {

  protected final String name;
  protected final SchemaDef schema;
  protected final String owner;

  protected SqlStatement(String name, SchemaDef schema, String owner) {
    this.name = name;
    this.schema = schema;
    this.owner = owner;
  }

  final String getName() {
    return name;
  }

  /**
   * Schema app and name users give "app.users".
   */
  String qualifiedName() {
    return schema.getName() + "." + name;
  }

  final String getOwner() {
    return owner;
  }

  String toSql(NameMatcher dialect) {
    StringBuilder sqlBuilder = new StringBuilder();
    appendSql(sqlBuilder, dialect);
    return sqlBuilder.toString();
  }

  protected abstract StringBuilder appendSql(StringBuilder sqlBuilder);

  protected StringBuilder appendSql(StringBuilder sqlBuilder, NameMatcher dialect) {
    return appendSql(sqlBuilder);
  }
}
