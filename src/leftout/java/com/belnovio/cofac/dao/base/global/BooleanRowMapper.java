/*
 * Maps each JDBC result row to the Boolean held in its first column; @SneakyThrows lets
 * readBoolean rethrow SQLException without declaring it.
 */
package com.belnovio.cofac.dao.base.global;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper que lee como Boolean la columna #1 del resultado.
 */
class BooleanRowMapper implements RowMapper<Boolean> {

    final CfdiGeneradoDao parent;

    BooleanRowMapper(CfdiGeneradoDao parent) {
        this.parent = parent;
    }

    @SneakyThrows
    public Boolean readBoolean(ResultSet resultSet, int col) {
        return resultSet.getBoolean(1);
    }

    @Override
    public Boolean mapRow(ResultSet resultSet, int row) {
        return readBoolean(resultSet,row);
    }
}
