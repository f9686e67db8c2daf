/*
 * Maps a result row to a three-element Integer array holding id, folioInicial and ultimoFolioUsado
 * in that order.
 */
package com.belnovio.cofac.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class FolioRowMapper implements RowMapper<Integer[]> {
    final IngresoService ingresoService;

    FolioRowMapper(IngresoService ingresoService) {
        this.ingresoService = ingresoService;
    }


    @Override
    public Integer[] mapRow(ResultSet resultSet, int i) throws SQLException {
        final Integer[] data = new Integer[3];
        // getInt returns 0 for SQL NULL, so no slot is ever null.
        data[0] = new Integer(resultSet.getInt("id"));
        data[1] = new Integer(resultSet.getInt("folioInicial"));
        data[2] = new Integer(resultSet.getInt("ultimoFolioUsado"));
        return data;
    }
}
