/*
 * Maps one row of a receivable's payment history into a CuentaPorCobrarMovimientoDto. The cuenta*
 * columns carry the parent receivable and its income document, and the cobroRealizado* columns
 * carry the collection applied. The last group holds this movement's currency, installment number,
 * prior balance, amount paid and remaining balance. Spring JDBC invokes mapRow per row, which
 * hands off to mapRowToDto, and every field is copied straight from its column except one
 * concatenated label.
 */
package com.belnovio.cofac.mapper.bancos;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class CuentaPorCobrarMovimientoMapper implements RowMapper<CuentaPorCobrarMovimientoDto> {

    @SneakyThrows
    public CuentaPorCobrarMovimientoDto mapRowToDto(ResultSet rs, int rowNum) {
        var dto = new CuentaPorCobrarMovimientoDto();
        dto.setId(rs.getInt("id"));
        dto.setCuentaId(rs.getInt("cuentaId"));
        dto.setCuentaFecha(rs.getTimestamp("cuentaFecha"));
        dto.setCuentaConcepto(rs.getString("cuentaConcepto"));
        dto.setCuentaTotal(rs.getBigDecimal("cuentaTotal"));
        dto.setCuentaTotalMxn(rs.getBigDecimal("cuentaTotalMxn"));
        // Foreign-key ids like this one come back as 0 when the column is SQL NULL, because getInt
        // cannot return null. So 0 is the only sign of a missing link in the DTO.
        dto.setCuentaIngresoId(rs.getInt("cuentaIngresoId"));
        dto.setCuentaIngresoSerie(rs.getString("cuentaIngresoSerie"));
        dto.setCuentaIngresoFolio(rs.getString("cuentaIngresoFolio"));
        dto.setCuentaIngresoMetodoPago(rs.getString("cuentaIngresoMetodoPago"));
        dto.setCuentaIngresoMoneda(rs.getString("cuentaIngresoMoneda"));
        dto.setCuentaIngresoTipoCambio(rs.getBigDecimal("cuentaIngresoTipoCambio"));
        dto.setCuentaIngresoUuid(rs.getString("cuentaIngresoUuid"));
        dto.setCuentaIngresoLugarExpedicion(rs.getString("cuentaIngresoLugarExpedicion"));
        dto.setCuentaVentaId(rs.getInt("cuentaVentaId"));
        dto.setCuentaClienteId(rs.getInt("cuentaClienteId"));
        dto.setCuentaPolizaPasivoId(rs.getInt("cuentaPolizaPasivoId"));
        dto.setCuentaPolizaCancelacionId(rs.getInt("cuentaPolizaCancelacionId"));
        dto.setCobroRealizadoId(rs.getInt("cobroRealizadoId"));
        dto.setCobroRealizadoConcepto(rs.getString("cobroRealizadoConcepto"));
        dto.setCobroRealizadoFecha(rs.getTimestamp("cobroRealizadoFecha"));
        dto.setCobroRealizadoForma(rs.getString("cobroRealizadoForma"));
        dto.setCobroRealizadoMoneda(rs.getString("cobroRealizadoMoneda"));
        dto.setCobroRealizadoTipoCambio(rs.getBigDecimal("cobroRealizadoTipoCambio"));
        dto.setCobroRealizadoNumeroOperacion(rs.getString("cobroRealizadoNumeroOperacion"));
        dto.setCobroRealizadoMonto(rs.getBigDecimal("cobroRealizadoMonto"));
        dto.setCobroRealizadoMontoMxn(rs.getBigDecimal("cobroRealizadoMontoMxn"));
        // Tax totals are kept as text here, not as a BigDecimal, so whatever the column holds
        // passes through unparsed.
        dto.setCobroRealizadoImpuestosMxn(rs.getString("cobroRealizadoImpuestosMxn"));
        dto.setCobroRealizadoPolizaId(rs.getInt("cobroRealizadoPolizaId"));
        dto.setCobroRealizadoPoliza(rs.getString("cobroRealizadoPoliza"));
        dto.setCobroRealizadoEmitidoId(rs.getInt("cobroRealizadoEmitidoId"));
        // Both parts are trimmed, with null turned into an empty string, then joined with no
        // separator. For example, serie " P " and folio "42" give "P42", and two NULLs give ""
        // rather than "nullnull".
        dto.setCobroRealizadoEmitidoSerieFolio(StringUtils.trimToEmpty(rs.getString("cobroRealizadoEmitidoSerie")) + StringUtils.trimToEmpty(rs.getString("cobroRealizadoEmitidoFolio")));
        dto.setCobroRealizadoEmitidoUuid(rs.getString("cobroRealizadoEmitidoUuid"));
        dto.setMoneda(rs.getString("moneda"));
        dto.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        dto.setParcialidad(rs.getInt("parcialidad"));
        dto.setSaldoAnterior(rs.getBigDecimal("saldoAnterior"));
        dto.setImportePagado(rs.getBigDecimal("importePagado"));
        dto.setSaldoInsoluto(rs.getBigDecimal("saldoInsoluto"));
        return dto;
    }

    @Override
    public CuentaPorCobrarMovimientoDto mapRow(ResultSet rs, int rowNum) {
        return mapRowToDto(rs, rowNum);
    }

}
