/*
 * Reads id and saldo by column name from each row into a two-element Object array, id first;
 * mapRow only delegates to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class SaldoCierreMapper implements RowMapper<Object[]> {
    
    final ReportesContabilidad fuente;
    
    SaldoCierreMapper(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public Object[] mapear (final ResultSet rs, final int rowNum) {
        // A NULL id becomes 0 through getInt, but a NULL saldo is kept as null.
        int id = rs.getInt("id");
        BigDecimal saldo = rs.getBigDecimal("saldo");
        return new Object[]{id, saldo};
    }

    @Override
    public Object[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
