/*
 * Maps each row to an Object array {id, sum}, an Integer and a BigDecimal read by column name;
 * mapRow delegates to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class SumaAcumuladaMapper implements RowMapper<Object[]> {
    
    final ReportesContabilidad fuente;
    
    SumaAcumuladaMapper(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public Object[] mapear (final ResultSet rs, final int rowNum) {
        // The query must expose columns named id and sum; a NULL sum is returned as null.
        int id = rs.getInt("id");
        BigDecimal sum = rs.getBigDecimal("sum");
        return new Object[]{id, sum};
    }

    @Override
    public Object[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
