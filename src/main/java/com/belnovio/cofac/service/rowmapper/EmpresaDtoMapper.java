/*
 * Reads one company row into an EmpresaDto. toDto does the work, and mapRow forwards to it so
 * JdbcTemplate can use the class directly.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.EmpresaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * A company: id, alias, RFC, name and whether it is inactive.
 */
public class EmpresaDtoMapper implements RowMapper<EmpresaDto> {

    @SneakyThrows
    public EmpresaDto toDto(ResultSet rs, int rowNum) {
        EmpresaDto dto = new EmpresaDto();
        dto.setId(rs.getInt("id"));
        dto.setAlias(rs.getString("alias"));
        dto.setRfc(rs.getString("rfc"));
        dto.setNombre(rs.getString("nombre"));
        // A NULL inactiva column reads as false, so such a company maps as active.
        dto.setInactiva(rs.getBoolean("inactiva"));
        return dto;
    }

    @Override
    public EmpresaDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
