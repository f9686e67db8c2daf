/*
 * Maps one ResultSet row to a PreCorteDto, reading each column by label into the matching setter.
 * mapRow delegates to toPreCorte, and checked SQL errors pass through sneakyThrow undeclared.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class PreCorteRowMapper implements RowMapper<PreCorteDto> {

    public PreCorteDto toPreCorte(ResultSet rs, int rowNum) {
        try {

            PreCorteDto preCorte = new PreCorteDto();

            preCorte.setId(rs.getInt("id"));

            preCorte.setVentaCajaId(rs.getInt("ventaCajaId"));
            // BigDecimal amounts, from the fondo fijo to the diferencia, stay null when the column
            // is SQL NULL; none are computed here.
            preCorte.setVentaCajaFondoFijo(rs.getBigDecimal("ventaCajaFondoFijo"));
            preCorte.setNumero(rs.getInt("numero"));
            preCorte.setHora(rs.getTimestamp("hora"));
            preCorte.setCajero(rs.getString("cajero"));
            preCorte.setTotalEfectivo(rs.getBigDecimal("totalEfectivo"));
            preCorte.setTotalEntradas(rs.getBigDecimal("totalEntradas"));
            preCorte.setTotalSalidas(rs.getBigDecimal("totalSalidas"));
            preCorte.setTotalSistema(rs.getBigDecimal("totalSistema"));
            preCorte.setTotalCaja(rs.getBigDecimal("totalCaja"));
            // The diferencia is read as stored, not derived from totalSistema and totalCaja.
            preCorte.setDiferencia(rs.getBigDecimal("diferencia"));
            preCorte.setDesgloce(rs.getString("desgloce"));
            preCorte.setObservaciones(rs.getString("observaciones"));

            return preCorte;
        } catch (Throwable thrown) {
            // The caught exception reaches the caller with its original type.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public PreCorteDto mapRow(ResultSet rs, int rowNum) {
        return this.toPreCorte(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
