/*
 * Maps one row of the import log, joined with its company, into a RegistroImportacionDto. Every
 * label read in toDto must be in the query, or the unchecked SQLException that SneakyThrows passes
 * on ends the mapping.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.RegistroImportacionDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * One entry of the import log with the name and RFC of its company.
 */
public class ImportLogRowMapper implements RowMapper<RegistroImportacionDto> {

    @SneakyThrows
    public RegistroImportacionDto toDto(ResultSet rs, int rowNum) {
        RegistroImportacionDto dto = new RegistroImportacionDto();
        dto.setId(rs.getInt("id"));
        dto.setEmpresaId(rs.getInt("empresaId"));
        dto.setEmpresaNombre(rs.getString("empresaNombre"));
        dto.setEmpresaRfc(rs.getString("empresaRfc"));
        dto.setOrigen(rs.getString("origen"));
        dto.setNivel(rs.getString("nivel"));
        // fecha keeps its time of day; a NULL column gives null.
        dto.setFecha(rs.getTimestamp("fecha"));
        // The provider name and RFC are plain strings, and each is null when its column is NULL.
        dto.setProveedorNombre(rs.getString("proveedorNombre"));
        dto.setProveedorRfc(rs.getString("proveedorRfc"));
        dto.setMensaje(rs.getString("mensaje"));
        return dto;
    }

    @Override
    public RegistroImportacionDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
