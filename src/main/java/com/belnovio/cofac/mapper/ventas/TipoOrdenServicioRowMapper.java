/*
 * Converts one service-order-type row into a TipoOrdenServicioDto: mapRow forwards to mapToDto,
 * which reads eight labelled columns from the current row.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class TipoOrdenServicioRowMapper implements RowMapper<TipoOrdenServicioDto> {
    @SneakyThrows
    public TipoOrdenServicioDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new TipoOrdenServicioDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setSerie(rs.getString("serie"));
        dto.setDescripcion(rs.getString("descripcion"));
        // The repair flag and both breakdown flags become false for NULL, the same as an explicit
        // false.
        dto.setReparacion(rs.getBoolean("reparacion"));
        dto.setDesglosarServicio(rs.getBoolean("desglosarServicio"));
        dto.setDesglosarMaterial(rs.getBoolean("desglosarMaterial"));
        dto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        return dto;
    }

    @Override
    public TipoOrdenServicioDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
