/*
 * Maps a row with the labelled columns empleadoId, tipo and cantidad to a three-element array of
 * Integer, String and Integer, in that order, for the owning AguinaldoCalculator.
 */
package com.belnovio.cofac.nomina.persistence;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class EmpleadoTipoCantidadRowMapper implements RowMapper<Object[]> {

    final AguinaldoCalculator parent;

    EmpleadoTipoCantidadRowMapper(AguinaldoCalculator parent) {
        this.parent = parent;
    }

    /**
     * getInt returns 0 for a NULL empleadoId or cantidad, so callers cannot tell zero from
     * missing. SQL errors are rethrown unchanged.
     */
    public Object[] mapEmpleadoTipo(ResultSet rs, int i) {
        try {
            return new Object[] {
                    rs.getInt("empleadoId"),
                    rs.getString("tipo"),
                    rs.getInt("cantidad")
            };
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public Object[] mapRow(ResultSet rs, int i) {
        return mapEmpleadoTipo(rs, i);
    }

    // Rethrows any throwable as is, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
