/*
 * Maps each row to a String pair read by the column labels v1 and v2, so the query must alias its
 * two columns with exactly those labels.
 */
package com.belnovio.cofac.mapper.common;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class StringPairRowMapper implements RowMapper<String[]> {


    @Override
    public String[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        String val1 = rs.getString("v1");
        String val2 = rs.getString("v2");
        return new String[]{val1, val2};
    }
}
