/*
 * Maps an audit row by column label, so the query must alias the company columns as empresaId,
 * empresaAlias, empresaRfc and empresaNombre. mapRow only delegates to toDto, whose @SneakyThrows
 * passes a SQLException through unchecked.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.AuditoriaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * One audit log entry with the alias, RFC and name of its company (null when the company no longer exists).
 */
public class AuditoriaRowMapper implements RowMapper<AuditoriaDto> {

    @SneakyThrows
    public AuditoriaDto toDto(ResultSet rs, int rowNum) {
        AuditoriaDto dto = new AuditoriaDto();
        dto.setId(rs.getInt("id"));
        // getInt gives 0 where empresaId is NULL, so that case reads as company 0.
        dto.setEmpresaId(rs.getInt("empresaId"));
        dto.setEmpresaAlias(rs.getString("empresaAlias"));
        dto.setEmpresaRfc(rs.getString("empresaRfc"));
        dto.setEmpresaNombre(rs.getString("empresaNombre"));
        // creacion and fecha are both kept as Timestamps, and each is null when the column is
        // NULL.
        dto.setCreacion(rs.getTimestamp("creacion"));
        dto.setUsuario(rs.getString("usuario"));
        dto.setModulo(rs.getString("modulo"));
        dto.setAccion(rs.getString("accion"));
        dto.setDocumento(rs.getString("documento"));
        dto.setFecha(rs.getTimestamp("fecha"));
        dto.setTexto(rs.getString("texto"));
        return dto;
    }

    @Override
    public AuditoriaDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
