/*
 * Turns one result row into a MovimientoPagoIngresoDto. It holds the links to a pago ingreso, a
 * rep ingreso and an ingreso document, and that document's modality, issue date, type,
 * identifiers, payment form and method, currency, total and status. It also holds the movement's
 * own exchange rate, installment number, balances and tax data. mapRow delegates to
 * mapMovimientoPagoIngreso once per row.
 */
package com.belnovio.cofac.mapper.pago;

import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class MovimientoPagoIngresoRowMapper implements RowMapper<MovimientoPagoIngresoDto> {

    /**
     * Every label read here must be in the query's select list; a missing one throws a
     * SQLException, which SneakyThrows rethrows unchecked. rowNumber is unused.
     */
    @SneakyThrows
    public MovimientoPagoIngresoDto mapMovimientoPagoIngreso(ResultSet rs, int rowNumber) {
        MovimientoPagoIngresoDto movimientoPagoIngreso = new MovimientoPagoIngresoDto();

        movimientoPagoIngreso.setId(rs.getInt("id"));
        movimientoPagoIngreso.setPagoIngresoId(rs.getInt("pagoIngresoId"));
        // All three id reads give 0 for NULL, so a movement without a repIngresoId still reads as
        // 0.
        movimientoPagoIngreso.setRepIngresoId(rs.getInt("repIngresoId"));
        movimientoPagoIngreso.setIngresoId(rs.getInt("ingresoId"));
        movimientoPagoIngreso.setIngresoModalidad(rs.getString("ingresoModalidad"));
        movimientoPagoIngreso.setIngresoFechaExpedicion(rs.getTimestamp("ingresoFechaExpedicion"));
        movimientoPagoIngreso.setIngresoTipoComprobante(rs.getString("ingresoTipoComprobante"));
        movimientoPagoIngreso.setIngresoUuid(rs.getString("ingresoUuid"));
        movimientoPagoIngreso.setIngresoSerie(rs.getString("ingresoSerie"));
        movimientoPagoIngreso.setIngresoFolio(rs.getString("ingresoFolio"));
        movimientoPagoIngreso.setIngresoFormaPago(rs.getString("ingresoFormaPago"));
        movimientoPagoIngreso.setIngresoMetodoPago(rs.getString("ingresoMetodoPago"));
        movimientoPagoIngreso.setIngresoMoneda(rs.getString("ingresoMoneda"));
        movimientoPagoIngreso.setIngresoTotal(rs.getBigDecimal("ingresoTotal"));
        movimientoPagoIngreso.setIngresoStatus(rs.getString("ingresoStatus"));
        // tipoCambio is the movement's own column while ingresoMoneda comes from the document;
        // both are copied as read, with no conversion between them.
        movimientoPagoIngreso.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        movimientoPagoIngreso.setParcialidad(rs.getInt("parcialidad"));
        movimientoPagoIngreso.setSaldoAnterior(rs.getBigDecimal("saldoAnterior"));
        movimientoPagoIngreso.setImportePagado(rs.getBigDecimal("importePagado"));
        movimientoPagoIngreso.setSaldoInsoluto(rs.getBigDecimal("saldoInsoluto"));
        // The labels objetoimpuesto and impuestos are lowercase, and JDBC label lookup ignores
        // case. impuestos is kept as raw text.
        movimientoPagoIngreso.setObjetoImpuesto(rs.getString("objetoimpuesto"));
        movimientoPagoIngreso.setImpuestos(rs.getString("impuestos"));

        return movimientoPagoIngreso;
    }

    @Override
    public MovimientoPagoIngresoDto mapRow(ResultSet rs, int rowNumber) {
        return mapMovimientoPagoIngreso(rs, rowNumber);
    }
}
