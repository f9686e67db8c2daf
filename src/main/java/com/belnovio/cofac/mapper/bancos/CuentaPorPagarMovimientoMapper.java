/*
 * Maps one row of a payable's payment history into a CuentaPorPagarMovimientoDto. The cuenta*
 * columns describe the parent payable and its CFDI, and the pagoRealizado* columns describe the
 * payment applied. The last group holds this movement's currency, installment number and balances
 * before and after it. Spring JDBC calls mapRow for each row, and mapRow forwards to mapRowToDto.
 */
package com.belnovio.cofac.mapper.bancos;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class CuentaPorPagarMovimientoMapper implements RowMapper<CuentaPorPagarMovimientoDto> {

    @SneakyThrows
    public CuentaPorPagarMovimientoDto mapRowToDto(ResultSet rs, int rowNum) {
        var dto = new CuentaPorPagarMovimientoDto();
        dto.setId(rs.getInt("id"));
        dto.setCuentaId(rs.getInt("cuentaId"));
        dto.setCuentaOrigen(rs.getString("cuentaOrigen"));
        dto.setCuentaBeneficiarioId(rs.getInt("cuentaBeneficiarioId"));
        dto.setCuentaFecha(rs.getTimestamp("cuentaFecha"));
        dto.setCuentaConcepto(rs.getString("cuentaConcepto"));
        dto.setCuentaTotal(rs.getBigDecimal("cuentaTotal"));
        dto.setCuentaTotalMxn(rs.getBigDecimal("cuentaTotalMxn"));
        // The expense and income ids are both read, and whichever is SQL NULL becomes 0, since
        // getInt returns 0 for NULL. The same holds for every id read below.
        dto.setCuentaEgresoId(rs.getInt("cuentaEgresoId"));
        dto.setCuentaIngresoId(rs.getInt("cuentaIngresoId"));
        dto.setCuentaCfdiSerie(rs.getString("cuentaCfdiSerie"));
        dto.setCuentaCfdiFolio(rs.getString("cuentaCfdiFolio"));
        dto.setCuentaCfdiMetodoPago(rs.getString("cuentaCfdiMetodoPago"));
        dto.setCuentaCfdiMoneda(rs.getString("cuentaCfdiMoneda"));
        dto.setCuentaCfdiTipoCambio(rs.getBigDecimal("cuentaCfdiTipoCambio"));
        dto.setCuentaCfdiUuid(rs.getString("cuentaCfdiUuid"));
        dto.setCuentaCfdiLugarExpedicion(rs.getString("cuentaCfdiLugarExpedicion"));
        dto.setCuentaPolizaPasivoId(rs.getInt("cuentaPolizaPasivoId"));
        dto.setCuentaPolizaCancelacionId(rs.getInt("cuentaPolizaCancelacionId"));
        dto.setPagoRealizadoId(rs.getInt("pagoRealizadoId"));
        dto.setPagoRealizadoConcepto(rs.getString("pagoRealizadoConcepto"));
        dto.setPagoRealizadoFecha(rs.getTimestamp("pagoRealizadoFecha"));
        dto.setPagoRealizadoForma(rs.getString("pagoRealizadoForma"));
        dto.setPagoRealizadoMoneda(rs.getString("pagoRealizadoMoneda"));
        dto.setPagoRealizadoTipoCambio(rs.getBigDecimal("pagoRealizadoTipoCambio"));
        dto.setPagoRealizadoNumeroOperacion(rs.getString("pagoRealizadoNumeroOperacion"));
        dto.setPagoRealizadoMonto(rs.getBigDecimal("pagoRealizadoMonto"));
        dto.setPagoRealizadoMontoMxn(rs.getBigDecimal("pagoRealizadoMontoMxn"));
        // Taxes in MXN are read as a raw string, not a decimal, and stored unparsed.
        dto.setPagoRealizadoImpuestosMxn(rs.getString("pagoRealizadoImpuestosMxn"));
        dto.setPagoRealizadoPolizaId(rs.getInt("pagoRealizadoPolizaId"));
        dto.setPagoRealizadoPoliza(rs.getString("pagoRealizadoPoliza"));
        dto.setPagoRealizadoRecibidoId(rs.getInt("pagoRealizadoRecibidoId"));
        // The received document's series and folio are each trimmed, with null turned into an
        // empty string, then joined with no separator. For example, serie "B " and folio " 7" give
        // "B7", and NULL with "15" gives "15".
        dto.setPagoRealizadoRecibidoSerieFolio(StringUtils.trimToEmpty(rs.getString("pagoRealizadoRecibidoSerie")) + StringUtils.trimToEmpty(rs.getString("pagoRealizadoRecibidoFolio")));
        dto.setPagoRealizadoRecibidoUuid(rs.getString("pagoRealizadoRecibidoUuid"));

        dto.setMoneda(rs.getString("moneda"));
        dto.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        dto.setParcialidad(rs.getInt("parcialidad"));
        dto.setSaldoAnterior(rs.getBigDecimal("saldoAnterior"));
        dto.setImportePagado(rs.getBigDecimal("importePagado"));
        dto.setSaldoInsoluto(rs.getBigDecimal("saldoInsoluto"));
        return dto;
    }

    @Override
    public CuentaPorPagarMovimientoDto mapRow(ResultSet rs, int rowNum) {
        return mapRowToDto(rs, rowNum);
    }
}
