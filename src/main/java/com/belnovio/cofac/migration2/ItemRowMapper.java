/*
 * Maps one result row to an Object array whose positions 0 to 4 hold id, cantidad, precio, importe
 * and impuestos, in that order.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class ItemRowMapper implements RowMapper<Object[]> {
    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new Object[]{rs.getInt("id"), rs.getBigDecimal("cantidad"), rs.getBigDecimal("precio"), rs.getBigDecimal("importe"), rs.getString("impuestos")};
    }
}
