/*
 * Holds one index's definition text and prints it as SQL with the schema prefix removed from its
 * table name.
 */
package com.belnovio.cofac.metadata.index;

class IndexStatement extends SqlStatement {

  protected final String tableName;
  private final String indexDefinition;

  IndexStatement(String name, SchemaDef schema, String tableName, String indexDef) {
    super(name, schema, null);
    this.tableName = tableName;
    this.indexDefinition = indexDef;
  }

  @Override
  String toSql(NameMatcher m) {
    // For example, schema s with "CREATE INDEX ix ON s.t (a)" gives "CREATE INDEX ix ON t (a)
    // ;\n".
    return indexDefinition
      .replace(" ON " + schema.getName() + ".", " ON ")
      + " ;\n";
  }

  @Override
  protected StringBuilder appendSql(StringBuilder buf) {
      throw new UnsupportedOperationException();
  }
}
