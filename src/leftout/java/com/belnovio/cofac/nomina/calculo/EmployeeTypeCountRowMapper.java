/*
 * Turns each result row into a three-element array read by column label: empleadoId, tipo and
 * cantidad. The query must expose those three names.
 */
package com.belnovio.cofac.nomina.calculo;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class EmployeeTypeCountRowMapper implements RowMapper<Object[]> {
    // DAO instance that created this mapper
    final EmployeeTypeCountDao dao;

    EmployeeTypeCountRowMapper(EmployeeTypeCountDao dao) {
        this.dao = dao;
    }

    /**
     * Under JDBC getInt, a NULL empleadoId or cantidad reads as 0.
     */
    @SneakyThrows
    public Object[] extractRow(ResultSet rs, int rowNum) {
        return new Object[]{
                rs.getInt("empleadoId"),
                rs.getString("tipo"),
                rs.getInt("cantidad")
        };
    }

    @Override
    public Object[] mapRow(ResultSet resultSet, int i) {
        return this.extractRow(resultSet, i);
    }
}
