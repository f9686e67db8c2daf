/*
 * Maps each result row to the int in its first column; a SQL null there becomes 0, because that is
 * what ResultSet.getInt returns.
 */
package com.belnovio.cofac.migrations;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

class IdRowMapper implements RowMapper<Integer> {

  final PayrollSchemaMigration owner;

  IdRowMapper(final PayrollSchemaMigration ownerProp) {
    this.owner = ownerProp;
  }

  @Override
  @SneakyThrows
  public Integer mapRow(final ResultSet rs, final int rowNum) {
    return rs.getInt(1);
  }

}
