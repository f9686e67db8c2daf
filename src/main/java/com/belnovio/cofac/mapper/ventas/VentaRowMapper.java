/*
 * Maps one ResultSet row to a VentaDto, reading every field by column label so the query must
 * supply all these aliases. mapRow delegates to toVenta, which copies columns straight into
 * setters; the only derived value is the ingreso serie-folio, built from two trimmed columns.
 * Checked SQL errors, such as a missing label, leave through sneakyThrow undeclared rather than
 * being wrapped by Spring.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class VentaRowMapper implements RowMapper<VentaDto> {

    /**
     * Creates a new DTO per call, so the mapper keeps no state between rows.
     */
    public VentaDto toVenta(ResultSet rs, int rowNum) {
        try {

            VentaDto venta = new VentaDto();

            venta.setId(rs.getInt("id"));
            venta.setTipo(rs.getString("tipo"));
            venta.setFecha(rs.getTimestamp("fecha"));
            // Timestamps stay null when the column is SQL NULL.
            venta.setFechaPago(rs.getTimestamp("fechapago"));

            venta.setVentaCajaId(rs.getInt("ventaCajaId"));
            venta.setCajaId(rs.getInt("cajaId"));
            venta.setCajaNombre(rs.getString("cajaNombre"));
            venta.setTerminalId(rs.getInt("terminalId"));
            venta.setTerminalNombre(rs.getString("terminalNombre"));

            venta.setSucursalId(rs.getInt("sucursalId"));
            venta.setSucursalAlias(rs.getString("sucursalAlias"));

            venta.setFolio(rs.getString("folio"));
            venta.setFolioi(rs.getInt("folioi"));
            // getBoolean turns SQL NULL into false here and in the other boolean columns.
            venta.setRemision(rs.getBoolean("remision"));

            venta.setCajero(rs.getString("cajero"));

            // Amounts stay null for SQL NULL; none of them are checked against each other here.
            venta.setSubtotal(rs.getBigDecimal("subtotal"));
            venta.setDescuento(rs.getBigDecimal("descuento"));
            venta.setImpuestos(rs.getBigDecimal("impuestos"));
            venta.setTotal(rs.getBigDecimal("total"));

            venta.setPago(rs.getBigDecimal("pago"));
            venta.setCambio(rs.getBigDecimal("cambio"));

            venta.setMoneda(rs.getString("moneda"));
            venta.setMontoUsd(rs.getBigDecimal("montousd"));

            venta.setMetodoPago(rs.getString("metodopago"));

            venta.setDocumento(rs.getString("documento"));
            venta.setDocumentoDos(rs.getString("documentoDos"));
            venta.setDocumentoTres(rs.getString("documentoTres"));

            venta.setClienteId(rs.getInt("clienteId"));
            venta.setClienteNombre(rs.getString("clienteNombre"));
            venta.setClienteRfc(rs.getString("clienteRfc"));
            venta.setDomicilioId(rs.getInt("domicilioId"));

            venta.setIngresoId(rs.getInt("ingresoId"));
            // Null parts become "" and whitespace is trimmed, so serie "A " with folio " 7" gives
            // "A7", and both NULL give "".
            venta.setIngresoSerieFolio(StringUtils.trimToEmpty(rs.getString("ingresoSerie")) + StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
            venta.setIngresoUuid(rs.getString("ingresoUuid"));
            // A NULL xml id reads as 0, unlike ingresoUuid, which stays null.
            venta.setIngresoXmlId(rs.getInt("ingresoXmlId"));
            venta.setIngresoEnviado(rs.getString("ingresoEnviado"));

            venta.setFechaEntrega(rs.getTimestamp("fechaentrega"));
            venta.setParaLlevar(rs.getBoolean("parallevar"));
            venta.setEntregaDomicilio(rs.getBoolean("entregadomicilio"));

            venta.setMesero(rs.getString("mesero"));
            venta.setMesaId(rs.getInt("mesaId"));
            venta.setMesa(rs.getString("mesa"));
            venta.setNumero(rs.getInt("numero"));
            venta.setPersonas(rs.getInt("personas"));
            venta.setStatus(rs.getString("status"));

            venta.setProductos(rs.getInt("productos"));
            venta.setMpDetalle(rs.getString("mpdetalle"));

            venta.setImpuestosJson(rs.getString("impuestosJson"));

            // Both link ids read as 0 when the column is SQL NULL.
            venta.setDevueltaId(rs.getInt("devueltaId"));
            venta.setConvertidaId(rs.getInt("convertidaId"));

            venta.setObservaciones(rs.getString("observaciones"));

            venta.setImpresiones(rs.getInt("impresiones"));

            venta.setStatusBanco(rs.getString("statusbanco"));

            venta.setTipoDocumento(rs.getString("tipodocumento"));

            return venta;
        } catch (Throwable thrown) {
            // Rethrows the caught exception with its original type and stack trace.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Called by Spring for each row; all work happens in toVenta.
     */
    @Override
    public VentaDto mapRow(ResultSet rs, int rowNum) {
        return this.toVenta(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
