/*
 * Builds a CategoriaProductoDto from a category row that also carries its parent's name and its
 * image's name, read by label; mapRow delegates to mapToCategoriaProducto.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class CategoriaProductoRowMapper implements RowMapper<CategoriaProductoDto> {

    @lombok.SneakyThrows
    public CategoriaProductoDto mapToCategoriaProducto(ResultSet rs, int rowNum) {
        CategoriaProductoDto dto = new CategoriaProductoDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setPosicion(rs.getInt("posicion"));
        // padreId and imagenId come through getInt, so a NULL parent or image id reads as 0, while
        // padreNombre and imagenNombre stay null.
        dto.setPadreId(rs.getInt("padreId"));
        dto.setPadreNombre(rs.getString("padreNombre"));
        // A NULL deshabilitado reads as false.
        dto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        dto.setImagenId(rs.getInt("imagenId"));
        dto.setImagenNombre(rs.getString("imagenNombre"));
        return dto;
    }

    @Override
    public CategoriaProductoDto mapRow(ResultSet rs, int rowNum) {
        return mapToCategoriaProducto(rs, rowNum);
    }
}
