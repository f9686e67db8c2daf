/*
 * Maps one ResultSet row to a ListaPrecioDto, reading four columns by label; mapRow delegates to
 * toListaPrecio and checked SQL errors are rethrown undeclared.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.ListaPrecioDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class ListaPrecioRowMapper implements RowMapper<ListaPrecioDto> {

    public ListaPrecioDto toListaPrecio(ResultSet rs, int rowNum) {
        try {

            ListaPrecioDto listaPrecio = new ListaPrecioDto();

            listaPrecio.setId(rs.getInt("id"));
            listaPrecio.setNombre(rs.getString("nombre"));
            // Both flags read as false when the column is SQL NULL.
            listaPrecio.setForzarCaptura(rs.getBoolean("forzarCaptura"));
            listaPrecio.setHabilitada(rs.getBoolean("habilitada"));

            return listaPrecio;
        } catch (Throwable thrown) {
            // Passes the caught exception on unchanged rather than wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public ListaPrecioDto mapRow(ResultSet rs, int rowNum) {
        return this.toListaPrecio(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
