/*
 * Maps a result row to an Object array holding the integer id column and the BigDecimal column
 * labelled sum; the query must use exactly those labels.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/** Convierte una fila en un par de id y suma. */
class SumTotalRowMapper implements RowMapper<Object[]> {

    final ReportesContabilidad owner;

    SumTotalRowMapper(ReportesContabilidad owner) {
        this.owner = owner;
    }

    public Object[] mapSumTotal(ResultSet rs, int rowNum) {
        try {
            final int id = rs.getInt("id");
            final BigDecimal bigDecimal = rs.getBigDecimal("sum");
            return new Object[]{ id, bigDecimal };
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) {
        return mapSumTotal(rs, rowNum);
    }

    /**
     * Rethrows any checked failure from the ResultSet as it is, without wrapping, through an
     * unchecked generic cast.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
