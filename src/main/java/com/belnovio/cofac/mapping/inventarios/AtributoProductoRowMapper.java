/*
 * Copies id, nombre, cache and valores from one row into an AtributoProductoDto, and mapRow
 * delegates to mapToAtributoProducto.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class AtributoProductoRowMapper implements RowMapper<AtributoProductoDto> {

    @lombok.SneakyThrows
    public AtributoProductoDto mapToAtributoProducto(ResultSet rs, int rowNum) {
        AtributoProductoDto dto = new AtributoProductoDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        // cache and valores are taken as raw strings; any structure inside them is left to the
        // caller to interpret.
        dto.setCache(rs.getString("cache"));
        dto.setValores(rs.getString("valores"));
        return dto;
    }

    @Override
    public AtributoProductoDto mapRow(ResultSet rs, int rowNum) {
        return mapToAtributoProducto(rs, rowNum);
    }
}
