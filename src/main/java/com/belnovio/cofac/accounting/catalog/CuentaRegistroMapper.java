/*
 * Maps each row to an Object array of seven values (fecha, tipo, referencia, concepto, importe,
 * comprobanteId, polizaId), read by column position rather than by name.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class CuentaRegistroMapper implements RowMapper {
    
    final ReportesContabilidad fuente;
    
    CuentaRegistroMapper(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    @Override
    @SneakyThrows
    public Object mapRow (final ResultSet rs, final int rowNum) {
        // Columns are read by index 1 to 7, so the query's select list must keep this order; with
        // the raw RowMapper type, callers receive a plain Object that they must cast to Object[].
        java.sql.Timestamp fecha = rs.getTimestamp(1);
        String tipo = rs.getString(2);
        String referencia = rs.getString(3);
        String concepto = rs.getString(4);
        BigDecimal importe = rs.getBigDecimal(5);
        int comprobanteId = rs.getInt(6);
        int polizaId = rs.getInt(7);
        return new Object[]{fecha, tipo, referencia, concepto, importe, comprobanteId, polizaId};
    }
}
