/*
 * Maps each result row to a two-element array holding the first column read as an int and the
 * second read as a string.
 */
package com.belnovio.cofac.migrations;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

class IdNameRowMapper implements RowMapper<Object[]> {

  final PayrollSchemaMigration owner;

  IdNameRowMapper(final PayrollSchemaMigration ownerProp) {
    this.owner = ownerProp;
  }

  @Override
  @SneakyThrows
  public Object[] mapRow(final ResultSet rs, final int rowNum) {
    return new Object[] { rs.getInt(1), rs.getString(2) };
  }

}
