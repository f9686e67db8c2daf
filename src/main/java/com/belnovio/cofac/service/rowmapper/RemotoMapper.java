/*
 * Builds a RemotoDto from one row of remote users; toDto reads each label and mapRow forwards to
 * it.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.RemotoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * A remote user: name, user, key, whether it is disabled and its permission.
 */
public class RemotoMapper implements RowMapper<RemotoDto> {

    @SneakyThrows
    public RemotoDto toDto(ResultSet rs, int rowNum) {
        RemotoDto dto = new RemotoDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setUsuario(rs.getString("usuario"));
        // The clave column is copied exactly as stored, with no change made here.
        dto.setClave(rs.getString("clave"));
        // A NULL deshabilitado reads as false, so such a user maps as enabled.
        dto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        dto.setPermiso(rs.getString("permiso"));
        return dto;
    }

    @Override
    public RemotoDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
