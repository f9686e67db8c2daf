/*
 * Reads the columns by label, so the query must project clave, nombre, descripcion, iniciovigencia
 * and terminovigencia under those names.
 */
package com.belnovio.cofac.sat.catalog.rows;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

/**
 * Each row yields a new DTO, with the validity dates read as timestamps.
 */
public class UnidadMedidaSatMapper extends RowMapperBase<UnidadMedidaSatDto> {
    @Override
    @SneakyThrows
    public UnidadMedidaSatDto mapRow(ResultSet rs, int i) {
        UnidadMedidaSatDto dto = new UnidadMedidaSatDto();
        dto.setClave(rs.getString("clave"));
        dto.setNombre(rs.getString("nombre"));
        dto.setDescripcion(rs.getString("descripcion"));
        // A NULL date becomes null; @SneakyThrows lets a SQLException from any getter escape
        // unchecked, without wrapping.
        dto.setInicioVigencia(rs.getTimestamp("iniciovigencia"));
        dto.setTerminoVigencia(rs.getTimestamp("terminovigencia"));
        return dto;
    }
}
