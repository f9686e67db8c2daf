/*
 * Maps each JDBC result row to a two-element array holding the integer emplId column and the
 * BigDecimal suma column, in that order; mapRow delegates to toRow, which rethrows any failure
 * from reading the columns as an undeclared exception through sneakyThrow.
 */
package com.belnovio.cofac.nomina.calculo;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class EmployeeSumRowMapper
    implements RowMapper<Object[]> {

  final PtuIdentificacionService source;

  EmployeeSumRowMapper(PtuIdentificacionService service) {
    this.source = service;
  }

  public Object[] toRow(ResultSet set, int i) {
    try {
      return new Object[] {
          set.getInt("emplId"), set.getBigDecimal("suma")
      };
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public Object[] mapRow(ResultSet set, int i) {
    return this.toRow(set, i);
  }

  // rethrows any exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
      throws T {
    throw (T) t;
  }
}
