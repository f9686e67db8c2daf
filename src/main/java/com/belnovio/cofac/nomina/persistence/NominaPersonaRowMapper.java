/*
 * Maps a row to a four-element array read by column label: Integer nomId, Integer pId, then the
 * Strings pRfc and pCurp, for the owning PayrollReportGenerator.
 */
package com.belnovio.cofac.nomina.persistence;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class NominaPersonaRowMapper implements RowMapper<Object[]> {

    final PayrollReportGenerator parent;

    NominaPersonaRowMapper(PayrollReportGenerator parent) {
        this.parent = parent;
    }

    /**
     * The array is positional, so adding or reordering entries changes what each index holds for
     * its readers. A NULL RFC or CURP comes back as null.
     */
    public Object[] mapPersona(ResultSet rs, int rowNum) {
        try {
            return new Object[] {
                    rs.getInt("nomId"),
                    rs.getInt("pId"),
                    rs.getString("pRfc"),
                    rs.getString("pCurp")
            };
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) {
        return mapPersona(rs, rowNum);
    }

    // Rethrows any throwable as is, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
