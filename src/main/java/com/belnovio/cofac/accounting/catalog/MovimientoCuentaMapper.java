/*
 * Builds one MovimientoCuenta per result row, giving it this mapper's fuente and filling eight
 * fields from named columns; mapRow delegates to mapear.
 */
package com.belnovio.cofac.accounting.catalog;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class MovimientoCuentaMapper implements RowMapper<MovimientoCuenta> {
    
    final ReportesContabilidad fuente;
    
    MovimientoCuentaMapper(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    @SneakyThrows
    public MovimientoCuenta mapear(final ResultSet rs, final int rowNum) {
        MovimientoCuenta movimiento = new MovimientoCuenta(fuente);
        // mes and polizaId are not read here, so they stay 0 on the new object.
        movimiento.setCuentaId(rs.getInt("cuentaId"));
        // The java.sql.Timestamp is stored in the Date field because Timestamp extends Date; a
        // NULL fecha gives null.
        movimiento.setFecha(rs.getTimestamp("fecha"));
        movimiento.setTipo(rs.getInt("tipo"));
        movimiento.setNumero(rs.getInt("numero"));
        movimiento.setConcepto(rs.getString("concepto"));
        movimiento.setReferencia(rs.getString("referencia"));
        movimiento.setCargo(rs.getBigDecimal("cargo"));
        movimiento.setAbono(rs.getBigDecimal("abono"));
        return movimiento;
    }

    @Override
    public MovimientoCuenta mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
