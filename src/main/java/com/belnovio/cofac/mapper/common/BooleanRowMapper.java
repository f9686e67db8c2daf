/*
 * Maps each row to the first column as a Boolean; SQL NULL becomes false, because that is what
 * getBoolean returns for it.
 */
package com.belnovio.cofac.mapper.common;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class BooleanRowMapper implements RowMapper<Boolean> {

    @Override
    public Boolean mapRow(ResultSet rs, int rowNum) throws SQLException {
        return rs.getBoolean(1);
    }
}
