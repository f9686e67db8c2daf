/*
 * Turns one result row into a MovimientoPagoEgresoDto that links a pagoEgresoId to an egreso
 * document. It carries that document's identifiers, payment method and currency, plus the exchange
 * rate, installment number, previous balance, amount paid, remaining balance and tax data. Spring
 * calls mapRow once per row, and mapRow delegates to mapMovimientoPagoEgreso.
 */
package com.belnovio.cofac.mapper.pago;

import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class MovimientoPagoEgresoRowMapper implements RowMapper<MovimientoPagoEgresoDto> {

    @SneakyThrows
    public MovimientoPagoEgresoDto mapMovimientoPagoEgreso(ResultSet rs, int rowNumber) {
        MovimientoPagoEgresoDto movimientoPagoEgreso = new MovimientoPagoEgresoDto();

        movimientoPagoEgreso.setId(rs.getInt("id"));
        // Every id read with getInt returns 0 for NULL, so a NULL link and a stored 0 look the
        // same in the DTO.
        movimientoPagoEgreso.setPagoEgresoId(rs.getInt("pagoEgresoId"));
        movimientoPagoEgreso.setEgresoId(rs.getInt("egresoId"));
        movimientoPagoEgreso.setEgresoUuid(rs.getString("egresoUuid"));
        movimientoPagoEgreso.setEgresoSerie(rs.getString("egresoSerie"));
        movimientoPagoEgreso.setEgresoFolio(rs.getString("egresoFolio"));
        movimientoPagoEgreso.setEgresoMetodoPago(rs.getString("egresoMetodoPago"));
        movimientoPagoEgreso.setEgresoMoneda(rs.getString("egresoMoneda"));
        // The BigDecimal columns keep the scale the database returns and stay null on NULL.
        // saldoAnterior, importePagado and saldoInsoluto are copied as read, with no arithmetic
        // between them.
        movimientoPagoEgreso.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        movimientoPagoEgreso.setParcialidad(rs.getInt("parcialidad"));
        movimientoPagoEgreso.setSaldoAnterior(rs.getBigDecimal("saldoAnterior"));
        movimientoPagoEgreso.setImportePagado(rs.getBigDecimal("importePagado"));
        movimientoPagoEgreso.setSaldoInsoluto(rs.getBigDecimal("saldoInsoluto"));
        movimientoPagoEgreso.setObjetoImpuesto(rs.getString("objetoimpuesto"));
        movimientoPagoEgreso.setImpuestos(rs.getString("impuestos"));

        return movimientoPagoEgreso;
    }

    @Override
    public MovimientoPagoEgresoDto mapRow(ResultSet rs, int rowNumber) {
        return mapMovimientoPagoEgreso(rs, rowNumber);
    }
}
