/*
 * Turns each JDBC row into a two-element Integer array, with index 0 from column emplId and index
 * 1 from dias; a SQL NULL in either column becomes 0, as getInt returns.
 */
package com.belnovio.cofac.nomina.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class EmpleadoDiasRowMapper implements RowMapper<Integer[]> {
    final PtuIdentificacionService source;

    EmpleadoDiasRowMapper(PtuIdentificacionService source) {
        this.source = source;
    }

    @Override
    public Integer[] mapRow(ResultSet rs, int rowNum) throws SQLException {
        Integer[] e = new Integer[2];
        e[0] = rs.getInt("emplId");
        e[1] = rs.getInt("dias");
        return e;
    }
}
