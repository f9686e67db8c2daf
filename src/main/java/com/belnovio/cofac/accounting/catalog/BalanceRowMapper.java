/*
 * Maps each result row to a two-element Object array holding the integer id column and the
 * BigDecimal saldo column, for use as a Spring RowMapper; any failure while reading is rethrown
 * unchanged through sneakyThrow.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/** Convierte una fila en un par de id y saldo. */
class BalanceRowMapper implements RowMapper<Object[]> {

    final ReportesContabilidad owner;

    BalanceRowMapper(ReportesContabilidad owner) {
        this.owner = owner;
    }

    public Object[] mapBalance(ResultSet rs, int rowNum) {
        try {
            final int id = rs.getInt("id");
            final BigDecimal bigDecimal = rs.getBigDecimal("saldo");
            return new Object[]{ id, bigDecimal };
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) {
        return mapBalance(rs, rowNum);
    }

    /**
     * The generic cast lets a checked SQLException escape as it is, without being declared or
     * wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
