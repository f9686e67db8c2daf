/*
 * Maps one row describing a payment made into a PagoRealizadoDto. The row covers the beneficiary,
 * the payment form and amounts, the issuing and receiving bank accounts, the accounting entry and
 * the received CFDI. Spring JDBC calls mapRow per row, which forwards to mapRowToDto. Two fields
 * are derived from values already set on the DTO, so the setters they read must run first.
 */
package com.belnovio.cofac.mapper.bancos;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class PagoRealizadoMapper implements RowMapper<PagoRealizadoDto> {

    @SneakyThrows
    public PagoRealizadoDto mapRowToDto(ResultSet rs, int rowNum) {
        var dto = new PagoRealizadoDto();
        dto.setId(rs.getInt("id"));
        dto.setEgresoId(rs.getInt("egresoId"));
        dto.setIngresoId(rs.getInt("ingresoId"));
        dto.setBeneficiarioId(rs.getInt("beneficiarioId"));
        dto.setBeneficiarioNombre(rs.getString("beneficiarioNombre"));
        dto.setBeneficiarioRfc(rs.getString("beneficiarioRfc"));
        dto.setConcepto(rs.getString("concepto"));
        dto.setTipoDocumento(rs.getString("tipoDocumento"));
        dto.setAplicaPara(rs.getString("aplicaPara"));
        dto.setDeducible(rs.getString("deducible"));
        dto.setFechaPago(rs.getTimestamp("fechaPago"));
        dto.setFormaPago(rs.getString("formaPago"));
        dto.setNumeroOperacion(rs.getString("numeroOperacion"));
        dto.setMonto(rs.getBigDecimal("monto"));
        dto.setMoneda(rs.getString("moneda"));
        dto.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        dto.setCuentaEmisorId(rs.getInt("cuentaEmisorId"));
        dto.setCuentaEmisorCuenta(rs.getString("cuentaEmisorCuenta"));
        dto.setCuentaEmisorBancoRfc(rs.getString("cuentaEmisorBancoRfc"));
        dto.setCuentaEmisorBancoNombre(rs.getString("cuentaEmisorBancoNombre"));
        dto.setCuentaReceptorId(rs.getInt("cuentaReceptorId"));
        dto.setCuentaReceptorCuenta(rs.getString("cuentaReceptorCuenta"));
        dto.setCuentaReceptorBancoRfc(rs.getString("cuentaReceptorBancoRfc"));
        dto.setCuentaReceptorBancoNombre(rs.getString("cuentaReceptorBancoNombre"));
        dto.setPolizaId(rs.getInt("polizaId"));
        dto.setPoliza(rs.getString("poliza"));
        dto.setMontoMxn(rs.getBigDecimal("montoMxn"));
        dto.setImpuestosMxn(rs.getString("impuestosMxn"));
        dto.setRecibidoId(rs.getInt("recibidoId"));
        dto.setRecibidoModalidad(rs.getString("recibidoModalidad"));
        dto.setRecibidoStatus(rs.getString("recibidoStatus"));
        dto.setRecibidoFechaExpedicion(rs.getTimestamp("recibidoFechaExpedicion"));
        // Serie and folio are trimmed, and null becomes "", so neither field is ever set to null.
        dto.setRecibidoSerie(StringUtils.trimToEmpty(rs.getString("recibidoSerie")));
        dto.setRecibidoFolio(StringUtils.trimToEmpty(rs.getString("recibidoFolio")));
        // Reads back the two trimmed values set just above and joins them with no separator, so "
        // F" and "0012 " give "F0012". This line depends on those two setters having already run.
        dto.setRecibidoSerieFolio(dto.getRecibidoSerie() + dto.getRecibidoFolio());
        dto.setRecibidoUuid(rs.getString("recibidoUuid"));
        dto.setRecibidoXmlId(rs.getInt("recibidoXmlId"));
        // Timbrado is true only when recibidoXmlId is positive. A NULL xml id reads as 0 through
        // getInt and gives false, while an id of 57 gives true.
        dto.setTimbrado(dto.getRecibidoXmlId()>0);
        dto.setMovimientos(rs.getInt("movimientos"));
        dto.setComentarios(rs.getString("comentarios"));
        dto.setCfdiFechaExpedicion(rs.getTimestamp("cfdiFechaExpedicion"));
        return dto;
    }

    @Override
    public PagoRealizadoDto mapRow(ResultSet rs, int rowNum) {
        return mapRowToDto(rs, rowNum);
    }
}
