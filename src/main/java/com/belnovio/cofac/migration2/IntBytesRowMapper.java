/*
 * Spring JDBC row mapper that turns each result row into a two-element array, with the first
 * column read as an int and the second as raw bytes; mapRow only delegates to readRow, which does
 * the reading.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class IntBytesRowMapper implements RowMapper<Object[]> {
    final PayrollConceptSeeder owner;

    IntBytesRowMapper(PayrollConceptSeeder migration) {
        owner = migration;
    }

    public Object[] readRow(ResultSet resultSet, int rowNum) throws SQLException {
        // getInt yields 0 for a SQL NULL in the first column, while getBytes yields null for a
        // NULL second column.
        return new Object[]{resultSet.getInt(1), resultSet.getBytes(2)};
    }

    @Override
    public Object[] mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        return readRow(resultSet, rowNum);
    }
}
