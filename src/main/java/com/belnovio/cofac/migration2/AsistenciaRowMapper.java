/*
 * Spring calls mapRow once per row and collects the arrays; each element keeps the JDBC type it
 * was read with, so callers must cast by position.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a faltanomina row by position: id, empleado id, anio, periodo (Integer), periodicidad
 * (String) and fecha (Date), in that order.
 */
class AsistenciaRowMapper implements RowMapper<Object[]> {
    final PayrollConceptMigration owner;

    AsistenciaRowMapper(PayrollConceptMigration owner) {
        this.owner = owner;
    }

    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The sixth column is read with getTimestamp, and getInt turns a SQL NULL into 0, so a
        // null anio or periodo arrives as 0.
        return new Object[]{rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getString(5), rs.getTimestamp(6)};
    }
}
