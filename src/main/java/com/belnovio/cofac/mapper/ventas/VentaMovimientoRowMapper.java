/*
 * Maps one cash-register movement row into a VentaMovimientoDto. mapRow forwards to mapToDto,
 * which reads the register, the type, the time, the cashier, the client, the amount, the payment
 * form, the status and the linked collection by column label.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class VentaMovimientoRowMapper implements RowMapper<VentaMovimientoDto> {
    @SneakyThrows
    public VentaMovimientoDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new VentaMovimientoDto();
        dto.setId(rs.getInt("id"));
        dto.setVentaCajaId(rs.getInt("ventaCajaId"));
        dto.setTipo(rs.getString("tipo"));
        // hora is read as a full Timestamp, keeping its date part as well as the time.
        dto.setHora(rs.getTimestamp("hora"));
        dto.setCajero(rs.getString("cajero"));
        dto.setClienteId(rs.getInt("clienteId"));
        dto.setClienteNombre(rs.getString("clienteNombre"));
        dto.setImporte(rs.getBigDecimal("importe"));
        // JDBC matches column labels without regard to case, so this all-lowercase label also
        // matches an alias spelled formaPago.
        dto.setFormaPago(rs.getString("formapago"));
        dto.setStatus(rs.getString("status"));
        dto.setObservaciones(rs.getString("observaciones"));
        // A movement with no linked collection gets cobroRealizadoId 0.
        dto.setCobroRealizadoId(rs.getInt("cobroRealizadoId"));
        return dto;
    }

    @Override
    public VentaMovimientoDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
