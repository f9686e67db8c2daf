/*
 * Maps one ResultSet row to a VentaCajaDto holding a cash register session's opening, closing and
 * totals. mapRow delegates to toVentaCaja, which reads each column by label, and checked SQL
 * errors are rethrown undeclared through sneakyThrow.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class VentaCajaRowMapper implements RowMapper<VentaCajaDto> {

    public VentaCajaDto toVentaCaja(ResultSet rs, int rowNum) {
        try {

            VentaCajaDto ventaCaja = new VentaCajaDto();

            ventaCaja.setId(rs.getInt("id"));
            // tipo is read as an int here, so a NULL tipo reads as 0.
            ventaCaja.setTipo(rs.getInt("tipo"));
            ventaCaja.setFecha(rs.getTimestamp("fecha"));
            ventaCaja.setNumero(rs.getInt("numero"));
            ventaCaja.setCajaId(rs.getInt("cajaId"));
            ventaCaja.setCajaNombre(rs.getString("cajaNombre"));
            ventaCaja.setSucursalId(rs.getInt("sucursalId"));
            ventaCaja.setSucursalAlias(rs.getString("sucursalAlias"));
            ventaCaja.setApertura(rs.getTimestamp("apertura"));
            ventaCaja.setAbrio(rs.getString("abrio"));
            ventaCaja.setPrecortes(rs.getInt("precortes"));
            ventaCaja.setReaperturas(rs.getInt("reaperturas"));
            // cierre and cerro stay null when the session row has no closing values.
            ventaCaja.setCierre(rs.getTimestamp("cierre"));
            ventaCaja.setCerro(rs.getString("cerro"));
            // Monetary fields stay null for SQL NULL; the diferencia is read as stored, not
            // computed.
            ventaCaja.setFondoFijo(rs.getBigDecimal("fondoFijo"));
            ventaCaja.setTipoCambioUsd(rs.getBigDecimal("tipoCambioUsd"));
            ventaCaja.setTotalEfectivo(rs.getBigDecimal("totalEfectivo"));
            ventaCaja.setTotalEntradas(rs.getBigDecimal("totalEntradas"));
            ventaCaja.setTotalSalidas(rs.getBigDecimal("totalSalidas"));
            ventaCaja.setTotalSistema(rs.getBigDecimal("totalSistema"));
            ventaCaja.setTotalCaja(rs.getBigDecimal("totalCaja"));
            ventaCaja.setDiferencia(rs.getBigDecimal("diferencia"));
            ventaCaja.setDesgloce(rs.getString("desgloce"));
            ventaCaja.setObservaciones(rs.getString("observaciones"));

            return ventaCaja;
        } catch (Throwable thrown) {
            // The original exception type reaches the caller without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Entry point used by Spring per row.
     */
    @Override
    public VentaCajaDto mapRow(ResultSet rs, int rowNum) {
        return this.toVentaCaja(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
