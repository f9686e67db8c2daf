/*
 * Builds one AgenteVentasDto from the current JDBC row: Spring calls mapRow once per row, and
 * mapRow hands the row to mapToDto, which copies four labelled columns into the DTO.
 */
package com.belnovio.cofac.mapper.ventas;

import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class AgenteVentasRowMapper implements RowMapper<AgenteVentasDto> {
    @SneakyThrows
    public AgenteVentasDto mapToDto(ResultSet rs, int rowNum
    ) {
        var dto = new AgenteVentasDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setAlias(rs.getString("alias"));
        // A NULL in deshabilitado reads as false under JDBC, so the agent is treated as enabled.
        dto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        return dto;
    }

    @Override
    public AgenteVentasDto mapRow(ResultSet rs, int rowNum
    ) {
        return mapToDto(rs, rowNum);
    }
}
