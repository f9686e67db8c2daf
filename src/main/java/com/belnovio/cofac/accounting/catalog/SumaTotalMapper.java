/*
 * Reads id and sum by column name from every row into an Object array, Integer first, then
 * BigDecimal; mapRow hands off to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class SumaTotalMapper implements RowMapper<Object[]> {
    
    final ReportesContabilidad fuente;
    
    SumaTotalMapper(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public Object[] mapear (final ResultSet rs, final int rowNum) {
        // A NULL id becomes 0, but a NULL sum is kept as null.
        int id = rs.getInt("id");
        BigDecimal sum = rs.getBigDecimal("sum");
        return new Object[]{id, sum};
    }

    @Override
    public Object[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
