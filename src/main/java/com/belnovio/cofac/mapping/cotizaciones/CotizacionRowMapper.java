/*
 * Builds a CotizacionDto from one quotation row that already carries branch, client, quoter,
 * status and money columns. Every value is read by column label. mapRow delegates to
 * mapToCotizacion, and the caller positions the cursor, as JdbcTemplate does for each row.
 */
package com.belnovio.cofac.mapping.cotizaciones;

import com.belnovio.cofac.dto.empresa.cotizacion.CotizacionDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper para convertir filas de ResultSet en objetos CotizacionDto
 */
public class CotizacionRowMapper implements RowMapper<CotizacionDto> {

    @lombok.SneakyThrows
    public CotizacionDto mapToCotizacion(ResultSet rs, int rowNum) {
        CotizacionDto dto = new CotizacionDto();
        
        dto.setId(rs.getInt("id"));
        
        // Sucursal
        dto.setSucursalId(rs.getInt("sucursalId"));
        dto.setSucursal(rs.getString("sucursal"));
        
        // Cliente
        dto.setClienteId(rs.getInt("clienteId"));
        dto.setClienteNombre(rs.getString("clienteNombre"));
        dto.setClienteRfc(rs.getString("clienteRfc"));
        dto.setDomicilioId(rs.getInt("domicilioId"));
        
        // Cotizador
        dto.setCotizadorId(rs.getInt("cotizadorId"));
        dto.setCotizador(rs.getString("cotizador"));
        dto.setCotizadorCorreo(rs.getString("cotizadorCorreo"));
        dto.setCotizadorTelefono(rs.getString("cotizadorTelefono"));
        
        // Información adicional
        dto.setContacto(rs.getString("contacto"));
        dto.setCorreo(rs.getString("correo"));
        dto.setStatus(rs.getString("status"));
        dto.setMotivo(rs.getString("motivo"));
        
        // Datos de la cotización
        dto.setFecha(rs.getTimestamp("fecha"));
        dto.setVigencia(rs.getTimestamp("vigencia"));
        dto.setSerie(rs.getString("serie"));
        dto.setFolio(rs.getInt("folio"));
        // Money amounts use getBigDecimal, which keeps the decimal digits exact and gives null for
        // NULL, unlike the int columns.
        dto.setSubtotal(rs.getBigDecimal("subtotal"));
        dto.setDescuento(rs.getBigDecimal("descuento"));
        dto.setTotal(rs.getBigDecimal("total"));
        dto.setMoneda(rs.getString("moneda"));
        // impuestosJson is copied as raw text; no JSON parsing happens here.
        dto.setImpuestosJson(rs.getString("impuestosJson"));
        dto.setEnviado(rs.getString("enviado"));
        dto.setExtra(rs.getString("extra"));
        
        // cfdis is likewise taken as one plain string, with no splitting.
        dto.setCfdis(rs.getString("cfdis"));
        
        return dto;
    }

    @Override
    public CotizacionDto mapRow(ResultSet rs, int rowNum) {
        return mapToCotizacion(rs, rowNum);
    }
}
