/*
 * Turns each result row into a three-element array of two strings and a BigDecimal read from
 * columns 1 to 3, in that order; callers must cast the elements back by position.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class SummaryRowMapper implements RowMapper<Object[]> {
    final CashRegisterService2 executor;

    SummaryRowMapper(CashRegisterService2 executor) {
        this.executor = executor;
    }

    @Override
    public Object[] mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        return new Object[]{resultSet.getString(1), resultSet.getString(2), resultSet.getBigDecimal(3)};
    }
}
