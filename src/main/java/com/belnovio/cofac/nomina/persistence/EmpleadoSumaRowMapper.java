/*
 * Maps a row with the labelled columns emplId and suma to a two-element array: an Integer employee
 * id at index 0 and a BigDecimal sum at index 1.
 */
package com.belnovio.cofac.nomina.persistence;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class EmpleadoSumaRowMapper implements RowMapper<Object[]> {

    final PtuIdentificacionService parent;

    EmpleadoSumaRowMapper(PtuIdentificacionService parent) {
        this.parent = parent;
    }

    /**
     * A NULL emplId reads as 0 through getInt, while a NULL suma stays null. A renamed label in
     * the query fails here with an SQLException, which is rethrown unchanged.
     */
    public Object[] mapEmplSuma(ResultSet rs, int i) {
        try {
            return new Object[] {
                    rs.getInt("emplId"),
                    rs.getBigDecimal("suma")
            };
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public Object[] mapRow(ResultSet rs, int i) {
        return mapEmplSuma(rs, i);
    }

    // Rethrows any throwable as is, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
