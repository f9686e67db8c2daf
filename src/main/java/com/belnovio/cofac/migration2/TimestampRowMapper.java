/*
 * Turns each JDBC result row into a three-element Object array holding an int from column 1, a
 * Timestamp from column 2 and an int from column 3, with mapRow delegating to toRowValues.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class TimestampRowMapper implements RowMapper<Object[]> {

  TimestampRowMapper(FixedAssetSchemaUpgrade outer) {
    owner = outer;
  }

  public Object[] toRowValues(ResultSet rs, int rowNum) throws SQLException {
    Object[] result = new Object[3];
    // getInt returns 0 for SQL NULL, so a null in column 1 or 3 arrives as 0, while getTimestamp
    // returns null.
    result[0] = rs.getInt(1);
    result[1] = rs.getTimestamp(2);
    result[2] = rs.getInt(3);
    return result;
  }

  @Override
  public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
    return toRowValues(rs, rowNum);
  }

  final FixedAssetSchemaUpgrade owner;

}
