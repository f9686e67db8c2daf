/*
 * Turns every row into an Object array {id, saldo}, pairing an Integer id with a BigDecimal
 * balance; mapRow hands off to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class SaldoMapper implements RowMapper<Object[]> {
    
    final ReportesContabilidad fuente;
    
    SaldoMapper(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public Object[] mapear (final ResultSet rs, final int rowNum) {
        // getInt gives 0 for a NULL id; getBigDecimal gives null for a NULL saldo.
        int id = rs.getInt("id");
        BigDecimal saldo = rs.getBigDecimal("saldo");
        return new Object[]{id, saldo};
    }

    @Override
    public Object[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
