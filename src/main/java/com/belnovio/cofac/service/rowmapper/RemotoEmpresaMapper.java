/*
 * Maps a row that links a remote user to a company, with the company's alias, into a
 * RemotoEmpresaDto; mapRow forwards to toDto.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.RemotoEmpresaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * A company that a remote user may work with.
 */
public class RemotoEmpresaMapper implements RowMapper<RemotoEmpresaDto> {

    @SneakyThrows
    public RemotoEmpresaDto toDto(ResultSet rs, int rowNum) {
        RemotoEmpresaDto dto = new RemotoEmpresaDto();
        dto.setId(rs.getInt("id"));
        // remotoId and empresaId are the two sides of the link, and a NULL in either reads as 0.
        dto.setRemotoId(rs.getInt("remotoId"));
        dto.setEmpresaId(rs.getInt("empresaId"));
        dto.setEmpresaAlias(rs.getString("empresaAlias"));
        return dto;
    }

    @Override
    public RemotoEmpresaDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
