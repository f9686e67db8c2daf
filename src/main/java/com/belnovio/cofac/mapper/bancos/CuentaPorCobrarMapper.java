/*
 * Copies one receivables row into a CuentaPorCobrarDto. The row carries the account itself, its
 * income document, sale and customer, its totals in its own currency and in MXN, its status and
 * its accounting entries. Spring JDBC's query methods call mapRow once per row with the cursor
 * already positioned, and mapRow only forwards to mapRowToDto. That method reads every column by
 * label and derives just one field, the series-and-folio label.
 */
package com.belnovio.cofac.mapper.bancos;

import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CuentaPorCobrarMapper implements RowMapper<CuentaPorCobrarDto> {

    @SneakyThrows
    public CuentaPorCobrarDto mapRowToDto(ResultSet rs, int rowNum) {
        var dto = new CuentaPorCobrarDto();
        dto.setId(rs.getInt("id"));
        dto.setCreacion(rs.getTimestamp("creacion"));
        dto.setIngresoId(rs.getInt("ingresoId"));
        dto.setIngresoModalidad(rs.getString("ingresoModalidad"));
        dto.setIngresoTipoComprobante(rs.getString("ingresoTipoComprobante"));
        dto.setIngresoMetodoPago(rs.getString("ingresoMetodoPago"));
        // Series and folio are passed to CfdiReportUtils.buildDocumentLabel instead of being
        // stored separately. The third argument is a null cast to String, which gives it a
        // definite static type for overload resolution.
        dto.setIngresoSerieFolio(CfdiReportUtils.buildDocumentLabel(rs.getString("ingresoSerie"), rs.getString("ingresoFolio"), (String) null));
        dto.setIngresoUuid(rs.getString("ingresoUuid"));
        dto.setIngresoLugarExpedicion(rs.getString("ingresoLugarExpedicion"));
        dto.setVentaId(rs.getInt("ventaId"));
        dto.setVentaTipo(rs.getString("ventaTipo"));
        dto.setVentaFolio(rs.getString("ventaFolio"));
        dto.setDocSubtotal(rs.getBigDecimal("docSubtotal"));
        dto.setDocDescuento(rs.getBigDecimal("docDescuento"));
        dto.setDocTotal(rs.getBigDecimal("docTotal"));
        dto.setClienteId(rs.getInt("clienteId"));
        dto.setClienteNombre(rs.getString("clienteNombre"));
        dto.setClienteRfc(rs.getString("clienteRfc"));
        dto.setFecha(rs.getTimestamp("fecha"));
        dto.setConcepto(rs.getString("concepto"));
        dto.setTotal(rs.getBigDecimal("total"));
        dto.setPagado(rs.getBigDecimal("pagado"));
        dto.setSaldo(rs.getBigDecimal("saldo"));
        dto.setMoneda(rs.getString("moneda"));
        dto.setTipoCambio(rs.getBigDecimal("tipocambio"));
        dto.setTotalMxn(rs.getBigDecimal("totalMxn"));
        dto.setPagadoMxn(rs.getBigDecimal("pagadoMxn"));
        dto.setSaldoMxn(rs.getBigDecimal("saldoMxn"));
        dto.setMovimientos(rs.getInt("movimientos"));
        dto.setStatus(rs.getString("status"));
        // Absent accounting entries read as id 0, because getInt maps SQL NULL to 0, while the
        // matching string columns stay null.
        dto.setPolizaPasivoId(rs.getInt("polizaPasivoId"));
        dto.setPolizaPasivo(rs.getString("polizaPasivo"));
        dto.setPolizaCancelacionId(rs.getInt("polizaCancelacionId"));
        dto.setPolizaCancelacion(rs.getString("polizaCancelacion"));
        dto.setComentarios(rs.getString("comentarios"));
        return dto;
    }

    @Override
    public CuentaPorCobrarDto mapRow(ResultSet rs, int rowNum) {
        return mapRowToDto(rs, rowNum);
    }
}
