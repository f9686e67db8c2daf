/*
 * Maps id, grupoId, atributos and descripcion from one row into an EntidadAtributoDto; mapRow
 * delegates to mapToEntidadAtributo.
 */
package com.belnovio.cofac.mapping.inventarios;

import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class EntidadAtributoRowMapper implements RowMapper<EntidadAtributoDto> {

    @lombok.SneakyThrows
    public EntidadAtributoDto mapToEntidadAtributo(ResultSet rs, int rowNum) {
        EntidadAtributoDto dto = new EntidadAtributoDto();
        dto.setId(rs.getInt("id"));
        // A NULL grupoId becomes 0 through getInt.
        dto.setGrupoId(rs.getInt("grupoId"));
        // atributos is kept as a raw string without parsing.
        dto.setAtributos(rs.getString("atributos"));
        dto.setDescripcion(rs.getString("descripcion"));
        return dto;
    }

    @Override
    public EntidadAtributoDto mapRow(ResultSet rs, int rowNum) {
        return mapToEntidadAtributo(rs, rowNum);
    }
}
