/*
 * Copies id, nombre, cache and atributos from one row into a GrupoAtributoProductoDto; mapRow
 * delegates to mapToGrupoAtributoProducto.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class GrupoAtributoProductoRowMapper implements RowMapper<GrupoAtributoProductoDto> {

    @lombok.SneakyThrows
    public GrupoAtributoProductoDto mapToGrupoAtributoProducto(ResultSet rs, int rowNum) {
        GrupoAtributoProductoDto dto = new GrupoAtributoProductoDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        // cache and atributos are stored as raw, unparsed strings and are null when the columns
        // are NULL.
        dto.setCache(rs.getString("cache"));
        dto.setAtributos(rs.getString("atributos"));
        return dto;
    }

    @Override
    public GrupoAtributoProductoDto mapRow(ResultSet rs, int rowNum) {
        return mapToGrupoAtributoProducto(rs, rowNum);
    }
}
