/*
 * Reads the first four columns of a row by position into an Object array: an Integer followed by
 * three BigDecimal values.
 */
package com.belnovio.cofac.mapping.inventarios;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class ObjectArrayRowMapper implements RowMapper<Object[]> {

    @lombok.SneakyThrows
    public Object[] mapToObjectArray(ResultSet rs, int rowNum) {
        // Position decides meaning, so callers index 0 to 3 and cast. A NULL first column yields
        // 0, while NULL decimals yield null.
        return new Object[] {
                rs.getInt(1),
                rs.getBigDecimal(2),
                rs.getBigDecimal(3),
                rs.getBigDecimal(4)
        };
    }

    @Override
    public Object[] mapRow(ResultSet rs, int rowNum) {
        return mapToObjectArray(rs, rowNum);
    }
}
