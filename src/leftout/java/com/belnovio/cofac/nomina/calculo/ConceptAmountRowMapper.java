/*
 * Turns each result row into a two-element array, read by position: the int in the first column
 * and the BigDecimal in the second.
 */
package com.belnovio.cofac.nomina.calculo;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class ConceptAmountRowMapper implements RowMapper<Object[]> {
    // DAO instance that created this mapper
    final PerceptionQueryDao dao;

    ConceptAmountRowMapper(PerceptionQueryDao dao) {
        this.dao = dao;
    }


    /**
     * SneakyThrows lets SQLException escape without being declared.
     */
    @SneakyThrows
    public Object[] extractRow(ResultSet rs, int rowNum) {
        return new Object[]{
                rs.getInt(1),
                rs.getBigDecimal(2)
        };
    }

    @Override
    public Object[] mapRow(ResultSet resultSet, int i) {
        return this.extractRow(resultSet, i);
    }
}
