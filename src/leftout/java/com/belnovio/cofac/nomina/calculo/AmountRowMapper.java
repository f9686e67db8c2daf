/*
 * Maps each JDBC row to a two-element Object array: column 1 as an int and column 2 as a
 * BigDecimal. mapRow simply delegates to mapValues.
 */
package com.belnovio.cofac.nomina.calculo;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

class AmountRowMapper implements RowMapper<Object[]> {

    AmountRowMapper(CalculoAnualNominaServiceImpl owner) {
        this.owner = owner;
    }

    @SneakyThrows
    public Object[] mapValues(ResultSet rs, int i) {
        return new Object[]{rs.getInt(1),
                rs.getBigDecimal(2)};
    }

    @Override
    public Object[] mapRow(java.sql.ResultSet rs, int i) {
        return mapValues(rs, i);
    }

    final CalculoAnualNominaServiceImpl owner;
}
