/*
 * Maps each row to an Object array {id, cargos, abonos}, an int followed by two BigDecimals read
 * by column name; mapRow delegates to mapear for every row.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Extrae los cargos y abonos de cada registro.
 *
 */
class CargosAbonosMapper implements RowMapper<Object[]> {
    
    final PolizaManager fuente;
    
    CargosAbonosMapper(PolizaManager fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public Object[] mapear (final ResultSet rs, final int rowNum) {
        int id = rs.getInt("id");
        // A NULL total comes back as null, whereas a NULL id would read as 0.
        BigDecimal cargos = rs.getBigDecimal("cargos");
        BigDecimal abonos = rs.getBigDecimal("abonos");
        return new Object[]{id, cargos, abonos};
    }

    @Override
    public Object[] mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
