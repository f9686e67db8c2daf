/*
 * Turns each result row into a two-element array: column 1 read as int, column 2 as String. Under
 * JDBC, a SQL NULL in column 1 becomes 0. SneakyThrows lets an SQLException from toRow escape
 * mapRow without a throws clause.
 */
package com.belnovio.cofac.report.impuestos;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class IdNameRowMapper implements RowMapper<Object[]> {

    IdNameRowMapper(CalculoImpuestosService parent) {
        this.taxAmounts = parent;
    }

    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) {
        return toRow(rs, rowNum);
    }

    @SneakyThrows
    public Object[] toRow(ResultSet rs, int rowNum) {
        return new Object[]{rs.getInt(1), rs.getString(2)};
    }
    final CalculoImpuestosService taxAmounts;
}
