/*
 * Turns each row into a two-element Object array of the id and sum columns, read by name; mapRow
 * delegates to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class SumaMapper implements RowMapper<Object[]> {
    
    final ReportesContabilidad fuente;
    
    SumaMapper(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public Object[] mapear (final ResultSet rs, final int rowNum) {
        // id reads 0 on SQL NULL, whereas a NULL sum stays null.
        int id = rs.getInt("id");
        BigDecimal sum = rs.getBigDecimal("sum");
        return new Object[]{id, sum};
    }

    @Override
    public Object[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
