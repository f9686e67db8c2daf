/*
 * Maps one floor row into a PisoVentaDto: mapRow forwards to mapToDto, which reads seven labelled
 * columns from the current cursor row.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.PisoVentaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class PisoVentaRowMapper implements RowMapper<PisoVentaDto> {
    @SneakyThrows
    public PisoVentaDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new PisoVentaDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        dto.setPropiedades(rs.getString("propiedades"));
        // When the floor has no image, getInt yields 0 for imagenId and getString yields null for
        // imagenNombre.
        dto.setImagenId(rs.getInt("imagenId"));
        dto.setImagenNombre(rs.getString("imagenNombre"));
        return dto;
    }

    @Override
    public PisoVentaDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
