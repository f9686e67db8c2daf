/*
 * Maps each row to the first column as an Integer, read by position, with SQL NULL read as 0 by
 * getInt.
 */
package com.belnovio.cofac.mapper.common;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class IntegerRowMapper implements RowMapper<Integer> {

    @Override
    public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new Integer(rs.getInt(1));
    }
}
