/*
 * Maps each row to an Object array {id, saldo}, an Integer and a BigDecimal read by column name;
 * mapRow delegates to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class SaldoAcumuladoMapper implements RowMapper<Object[]> {
    
    final ReportesContabilidad fuente;
    
    SaldoAcumuladoMapper(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public Object[] mapear (final ResultSet rs, final int rowNum) {
        // id reads 0 on SQL NULL, while a NULL saldo stays null.
        int id = rs.getInt("id");
        BigDecimal saldo = rs.getBigDecimal("saldo");
        return new Object[]{id, saldo};
    }

    @Override
    public Object[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
