/*
 * Converts one row describing a sales table into a MesaVentaDto, including the table's layout box,
 * its floor and its image. mapRow only forwards to mapToDto, which pulls every value by column
 * label from the row the cursor is on.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.MesaVentaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class MesaVentaRowMapper implements RowMapper<MesaVentaDto> {
    @SneakyThrows
    public MesaVentaDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new MesaVentaDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        // Width, height and both position columns read 0 when NULL, so a table with no stored
        // geometry gets a zero-size box at the origin.
        dto.setAncho(rs.getInt("ancho"));
        dto.setAlto(rs.getInt("alto"));
        dto.setPosicionx(rs.getInt("posicionx"));
        dto.setPosiciony(rs.getInt("posiciony"));
        dto.setPisoId(rs.getInt("pisoId"));
        dto.setPisoNombre(rs.getString("pisoNombre"));
        dto.setPropiedades(rs.getString("propiedades"));
        // A missing image reads as imagenId 0 while imagenNombre stays null.
        dto.setImagenId(rs.getInt("imagenId"));
        dto.setImagenNombre(rs.getString("imagenNombre"));
        return dto;
    }

    @Override
    public MesaVentaDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
