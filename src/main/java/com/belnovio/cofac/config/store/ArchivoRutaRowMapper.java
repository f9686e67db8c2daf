/*
 * Turns each row into an untyped array. mapRow only forwards to mapArchivo, so either one can be
 * called.
 */
package com.belnovio.cofac.config.store;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps each row to an array of id, nombre and ruta, in that fixed order. The row index is ignored.
 */
class ArchivoRutaRowMapper implements RowMapper<Object[]> {
    ArchivoRutaRowMapper(ArchivoDao parent) {
	archivoDao = parent;
    }

    public Object[] mapArchivo(ResultSet rs, int index) throws SQLException {
	// Callers index the array by position and cast. Element 0 is an Integer, which is 0 for a SQL
	// NULL id, and elements 1 and 2 are Strings or null.
	return new Object[] { rs.getInt("id"), rs.getString("nombre"), rs.getString("ruta") };
    }

    @Override
    public Object[] mapRow(ResultSet rs, int index) throws SQLException {
	return mapArchivo(rs, index);
    }

    final ArchivoDao archivoDao;
}
