/*
 * Maps each JDBC row to a three-element Object array: column 1 as an int, column 2 read as a
 * string and passed through NumericUtils.newBg, and column 3 as a Timestamp. mapRow delegates to
 * mapValues.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.common.util.NumericUtils;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

class FiniquitoRowMapper implements RowMapper<Object[]> {

    FiniquitoRowMapper(CalculoAnualNominaServiceImpl owner) {
        this.owner = owner;
    }

    @SneakyThrows
    public Object[] mapValues(ResultSet rs, int i) {
        return new Object[]{rs.getInt(1),
                NumericUtils.newBg(rs.getString(2)),
                rs.getTimestamp(3)};
    }

    @Override
    public Object[] mapRow(java.sql.ResultSet rs, int i) {
        return mapValues(rs, i);
    }

    final CalculoAnualNominaServiceImpl owner;
}
