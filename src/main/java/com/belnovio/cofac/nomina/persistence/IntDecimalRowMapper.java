/*
 * Turns each row into a two-element array: column 1 as an int, column 2 as a BigDecimal; getInt
 * reads a SQL NULL as 0.
 */
package com.belnovio.cofac.nomina.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class IntDecimalRowMapper implements RowMapper<Object[]> {

    final AnnualPayrollCalculator dao;

    IntDecimalRowMapper(AnnualPayrollCalculator dao) {
        this.dao = dao;
    }

    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new Object[] {rs.getInt(1), rs.getBigDecimal(2)};
    }
}
