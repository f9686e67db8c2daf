/*
 * Maps each JDBC row to a two-element Integer array of its first and second columns, rethrowing
 * any exception from the read as unchecked.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class IntPairRowMapper implements RowMapper<Integer[]> {
  final PaymentCategoryMigration updater;

  IntPairRowMapper(PaymentCategoryMigration updater) {
    this.updater = updater;
  }

  public Integer[] readPair(ResultSet set, int arg1) {
    try {
      // getInt returns 0 for an SQL NULL, so a null column arrives here as 0.
      return new Integer[] { set.getInt(1), set.getInt(2) };
    } catch (Throwable t) { throw sneakyThrow(t); }
  }

  @Override public Integer[] mapRow(ResultSet set, int arg1) {
    return readPair(set, arg1);
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T)t; }
}
