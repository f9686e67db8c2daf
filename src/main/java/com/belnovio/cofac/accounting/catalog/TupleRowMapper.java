/*
 * Maps a row by column position into a six-element Object array: a timestamp, three strings, a
 * BigDecimal and an int, so the select list order must match exactly.
 */
package com.belnovio.cofac.accounting.catalog;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class TupleRowMapper implements RowMapper {

    final ReportesContabilidad owner;

    TupleRowMapper(ReportesContabilidad owner) {
        this.owner = owner;
    }

    @Override
    public Object mapRow(ResultSet rs, int rowNum) {
        try {
            // A NULL in column 6 yields 0 rather than null, while the other columns keep null.
            return new Object[] {
               rs.getTimestamp(1),
               rs.getString(2),
               rs.getString(3),
               rs.getString(4),
               rs.getBigDecimal(5),
               rs.getInt(6)
            };
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
