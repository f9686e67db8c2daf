/*
 * Builds a two-element array for each row, holding the int from column 1 and the String from
 * column 2. A SQL NULL id comes back as 0 under JDBC. SneakyThrows lets an SQLException from toRow
 * propagate unchecked through mapRow.
 */
package com.belnovio.cofac.report.impuestos;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class IdNameRowMapperAlt implements RowMapper<Object[]> {

    IdNameRowMapperAlt(CalculoImpuestosService parent) {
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
