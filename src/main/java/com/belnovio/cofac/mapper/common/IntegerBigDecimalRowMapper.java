/*
 * Maps each row to a two-element array holding the first column as an Integer and the second as a
 * BigDecimal, read by position.
 */
package com.belnovio.cofac.mapper.common;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class IntegerBigDecimalRowMapper implements RowMapper<Object[]> {

    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new Object[]{
                rs.getInt(1),
                rs.getBigDecimal(2)
        };
    }
}
