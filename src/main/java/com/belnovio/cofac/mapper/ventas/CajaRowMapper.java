/*
 * Maps one ResultSet row to a CajaDto, reading each field by column label; mapRow delegates to
 * toCaja and checked SQL errors leave undeclared through sneakyThrow.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.CajaDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class CajaRowMapper implements RowMapper<CajaDto> {

    public CajaDto toCaja(ResultSet rs, int rowNum) {
        try {

            CajaDto caja = new CajaDto();

            caja.setId(rs.getInt("id"));
            caja.setSucursalId(rs.getInt("sucursalId"));
            caja.setSucursalAlias(rs.getString("sucursalAlias"));
            caja.setNombre(rs.getString("nombre"));
            caja.setTipo(rs.getString("tipo"));
            // getBoolean returns false for SQL NULL, so an unset flag reads as false in all three
            // boolean fields.
            caja.setSoloPreventa(rs.getBoolean("solopreventa"));
            caja.setVariosVendedores(rs.getBoolean("variosvendedores"));
            caja.setDeshabilitada(rs.getBoolean("deshabilitada"));
            // A NULL cajaMaestraId reads as 0, while cajaMaestra stays null.
            caja.setCajaMaestraId(rs.getInt("cajaMaestraId"));
            caja.setCajaMaestra(rs.getString("cajaMaestra"));

            return caja;
        } catch (Throwable thrown) {
            // The original exception, including a missing-column SQLException, reaches the caller
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public CajaDto mapRow(ResultSet rs, int rowNum) {
        return this.toCaja(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
