/*
 * Maps each row to an Integer pair from the first two columns by position; SQL NULL in either
 * reads as 0, never null.
 */
package com.belnovio.cofac.mapper.common;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class IntegerPairRowMapper implements RowMapper<Integer[]> {


    @Override
    public Integer[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        int val1 = rs.getInt(1);
        int val2 = rs.getInt(2);
        return new Integer[]{Integer.valueOf(val1), Integer.valueOf(val2)};
    }
}
