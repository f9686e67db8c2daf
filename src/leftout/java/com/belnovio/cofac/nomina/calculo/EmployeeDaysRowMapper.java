/*
 * Maps each JDBC result row to a two-element Integer array, with index 0 from the emplId column
 * and index 1 from dias; mapRow, the RowMapper entry point, delegates to toEmployeeDays. A SQL
 * NULL in either column becomes 0, because ResultSet.getInt returns 0 for null.
 */
package com.belnovio.cofac.nomina.calculo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class EmployeeDaysRowMapper implements RowMapper<Integer[]> {

    final PtuIdentificacionService connection;

    EmployeeDaysRowMapper(PtuIdentificacionService connection) {
        this.connection = connection;
    }

    public Integer[] toEmployeeDays(ResultSet rs, int rowNum) throws SQLException {
        return new Integer[]{rs.getInt("emplId"), rs.getInt("dias")};
    }

    @Override
    public Integer[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        return toEmployeeDays(rs, rowNum);
    }
}
