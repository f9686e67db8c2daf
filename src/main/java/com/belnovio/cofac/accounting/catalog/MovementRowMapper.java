package com.belnovio.cofac.accounting.catalog;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/** Convierte una fila en un movimiento de cuenta. */
class MovementRowMapper implements RowMapper<MovimientoCuenta> {

    final ReportesContabilidad owner;

    MovementRowMapper(ReportesContabilidad owner) {
        this.owner = owner;
    }

    /**
     * Reads columns by label, so the query must alias them as cuentaId, polizaId, fecha, tipo,
     * numero, concepto, referencia, cargo and abono.
     */
    public MovimientoCuenta mapMovimiento(ResultSet rs, int rowNum) {
        try {
            MovimientoCuenta movimiento = new MovimientoCuenta(owner);
            // NULL integer columns become 0, while NULL cargo or abono stay null.
            movimiento.setCuentaId(rs.getInt("cuentaId"));
            movimiento.setPolizaId(rs.getInt("polizaId"));
            movimiento.setFecha(rs.getTimestamp("fecha"));
            movimiento.setTipo(rs.getInt("tipo"));
            movimiento.setNumero(rs.getInt("numero"));
            movimiento.setConcepto(rs.getString("concepto"));
            movimiento.setReferencia(rs.getString("referencia"));
            movimiento.setCargo(rs.getBigDecimal("cargo"));
            movimiento.setAbono(rs.getBigDecimal("abono"));
            return movimiento;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public MovimientoCuenta mapRow(ResultSet rs, int rowNum) {
        return mapMovimiento(rs, rowNum);
    }

    /**
     * Lets SQLException escape unwrapped even though mapRow here declares no checked exceptions.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
