/*
 * Maps a row of id, clave, descripcion and consignacion into an AlmacenProductoDto; mapRow
 * delegates to mapToAlmacenProducto.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class AlmacenProductoRowMapper implements RowMapper<AlmacenProductoDto> {

    @lombok.SneakyThrows
    public AlmacenProductoDto mapToAlmacenProducto(ResultSet rs, int rowNum) {
        AlmacenProductoDto dto = new AlmacenProductoDto();
        dto.setId(rs.getInt("id"));
        dto.setClave(rs.getString("clave"));
        dto.setDescripcion(rs.getString("descripcion"));
        // getBoolean returns false for a NULL consignacion, so a missing flag reads the same as an
        // explicit false.
        dto.setConsignacion(rs.getBoolean("consignacion"));
        return dto;
    }

    @Override
    public AlmacenProductoDto mapRow(ResultSet rs, int rowNum) {
        return mapToAlmacenProducto(rs, rowNum);
    }
}
