/*
 * Maps one ResultSet row to a CuentaPorPagarCreditoDto that pairs a debit entry with a credit
 * entry and an amount. mapRow delegates to toCuentaPorPagarCredito, which reads each column by
 * label, and checked SQL errors are rethrown undeclared through sneakyThrow.
 */
package com.belnovio.cofac.mapper.bancos;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class CuentaPorPagarCreditoRowMapper implements RowMapper<CuentaPorPagarCreditoDto> {

    /**
     * A new DTO per row; the query must alias every column listed here or the lookup fails with an
     * SQLException.
     */
    public CuentaPorPagarCreditoDto toCuentaPorPagarCredito(ResultSet rs, int rowNum) {
        try {

            CuentaPorPagarCreditoDto cuentaPorPagarCredito = new CuentaPorPagarCreditoDto();

            // Int columns read as 0 when NULL, while timestamps, strings and BigDecimals stay
            // null.
            cuentaPorPagarCredito.setId(rs.getInt("id"));
            cuentaPorPagarCredito.setCreacion(rs.getTimestamp("creacion"));
            cuentaPorPagarCredito.setCuentaDebitoId(rs.getInt("cuentaDebitoId"));
            cuentaPorPagarCredito.setCuentaDebitoConcepto(rs.getString("cuentaDebitoConcepto"));
            cuentaPorPagarCredito.setCuentaDebitoFecha(rs.getTimestamp("cuentaDebitoFecha"));
            cuentaPorPagarCredito.setCuentaCreditoId(rs.getInt("cuentaCreditoId"));
            cuentaPorPagarCredito.setCuentaCreditoConcepto(rs.getString("cuentaCreditoConcepto"));
            cuentaPorPagarCredito.setCuentaCreditoFecha(rs.getTimestamp("cuentaCreditoFecha"));
            cuentaPorPagarCredito.setCuentaCreditoMoneda(rs.getString("cuentaCreditoMoneda"));
            cuentaPorPagarCredito.setCuentaCreditoTipoCambio(rs.getBigDecimal("cuentaCreditoTipoCambio"));
            cuentaPorPagarCredito.setImporte(rs.getBigDecimal("importe"));

            return cuentaPorPagarCredito;
        } catch (Throwable thrown) {
            // Rethrows the caught exception as is, so Spring does not translate it into a
            // DataAccessException.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Called by Spring for each row; forwards both arguments unchanged.
     */
    @Override
    public CuentaPorPagarCreditoDto mapRow(ResultSet rs, int rowNum) {
        return this.toCuentaPorPagarCredito(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
