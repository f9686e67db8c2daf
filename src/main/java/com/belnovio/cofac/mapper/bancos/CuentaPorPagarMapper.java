/*
 * Maps one payables row into a CuentaPorPagarDto. The row holds the account's dates and origin,
 * its linked expense or income CFDI, the beneficiary, totals in its own currency and in MXN, its
 * status and its accounting entries. mapRow, the Spring JDBC entry point called per row, simply
 * forwards to mapRowToDto.
 */
package com.belnovio.cofac.mapper.bancos;

import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CuentaPorPagarMapper implements RowMapper<CuentaPorPagarDto> {

    @SneakyThrows
    public CuentaPorPagarDto mapRowToDto(ResultSet rs, int rowNum) {
        var dto = new CuentaPorPagarDto();
        dto.setId(rs.getInt("id"));
        dto.setCreacion(rs.getTimestamp("creacion"));
        dto.setFecha(rs.getTimestamp("fecha"));
        dto.setConcepto(rs.getString("concepto"));
        dto.setOrigen(rs.getString("origen"));
        // Both document links are read, and whichever is NULL in the row ends up as 0.
        dto.setEgresoId(rs.getInt("egresoId"));
        dto.setIngresoId(rs.getInt("ingresoId"));
        dto.setCfdiTipoComprobante(rs.getString("cfdiTipoComprobante"));
        dto.setCfdiMetodoPago(rs.getString("cfdiMetodoPago"));
        // The CFDI series and folio are combined by CfdiReportUtils.buildDocumentLabel, with a
        // null third argument cast to String to give it a definite type.
        dto.setCfdiSerieFolio(CfdiReportUtils.buildDocumentLabel(rs.getString("cfdiSerie"), rs.getString("cfdiFolio"), (String) null));
        dto.setCfdiSubtotal(rs.getBigDecimal("cfdiSubtotal"));
        dto.setCfdiDescuento(rs.getBigDecimal("cfdiDescuento"));
        dto.setCfdiTotal(rs.getBigDecimal("cfdiTotal"));
        dto.setCfdiUuid(rs.getString("cfdiUuid"));
        dto.setCfdiLugarExpedicion(rs.getString("cfdiLugarExpedicion"));
        dto.setBeneficiarioId(rs.getInt("beneficiarioId"));
        dto.setBeneficiarioNombre(rs.getString("beneficiarioNombre"));
        dto.setBeneficiarioRfc(rs.getString("beneficiarioRfc"));
        dto.setTotal(rs.getBigDecimal("total"));
        dto.setPagado(rs.getBigDecimal("pagado"));
        dto.setSaldo(rs.getBigDecimal("saldo"));
        dto.setMoneda(rs.getString("moneda"));
        dto.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        dto.setTotalMxn(rs.getBigDecimal("totalMxn"));
        dto.setPagadoMxn(rs.getBigDecimal("pagadoMxn"));
        dto.setSaldoMxn(rs.getBigDecimal("saldoMxn"));
        dto.setStatus(rs.getString("status"));
        dto.setPolizaPasivoId(rs.getInt("polizaPasivoId"));
        dto.setPolizaPasivo(rs.getString("polizaPasivo"));
        dto.setPolizaCancelacionId(rs.getInt("polizaCancelacionId"));
        dto.setPolizaCancelacion(rs.getString("polizaCancelacion"));
        dto.setComentarios(rs.getString("comentarios"));
        return dto;
    }

    @Override
    public CuentaPorPagarDto mapRow(ResultSet rs, int rowNum) {
        return mapRowToDto(rs, rowNum);
    }
}
