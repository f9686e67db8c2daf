/*
 * Copies one result row into a CuentaPorCobrarCreditoDto: an id, creation time, debit and credit
 * account ids, concepts and dates, the credit's currency and exchange rate, and an amount. Spring
 * JDBC calls mapRow once per row, and mapRow forwards to mapRowToDto.
 */
package com.belnovio.cofac.mapper.bancos;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CuentaPorCobrarCreditoMapper implements RowMapper<CuentaPorCobrarCreditoDto> {

    @SneakyThrows
    public CuentaPorCobrarCreditoDto mapRowToDto(ResultSet rs, int rowNum) {
        var dto = new CuentaPorCobrarCreditoDto();
        dto.setId(rs.getInt("id"));
        dto.setCreacion(rs.getTimestamp("creacion"));
        dto.setCuentaDebitoId(rs.getInt("cuentaDebitoId"));
        dto.setCuentaDebitoConcepto(rs.getString("cuentaDebitoConcepto"));
        dto.setCuentaDebitoFecha(rs.getTimestamp("cuentaDebitoFecha"));
        dto.setCuentaCreditoId(rs.getInt("cuentaCreditoId"));
        dto.setCuentaCreditoConcepto(rs.getString("cuentaCreditoConcepto"));
        dto.setCuentaCreditoFecha(rs.getTimestamp("cuentaCreditoFecha"));
        dto.setCuentaCreditoMoneda(rs.getString("cuentaCreditoMoneda"));
        dto.setCuentaCreditoTipoCambio(rs.getBigDecimal("cuentaCreditoTipoCambio"));
        dto.setImporte(rs.getBigDecimal("importe"));
        return dto;
    }

    @Override
    public CuentaPorCobrarCreditoDto mapRow(ResultSet rs, int rowNum) {
        return mapRowToDto(rs, rowNum);
    }
}
