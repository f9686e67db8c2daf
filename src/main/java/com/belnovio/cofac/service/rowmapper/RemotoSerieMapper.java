/*
 * Maps each row to a RemotoSerieDto with id, remotoCategoriaId and serie, and mapRow forwards to
 * toDto.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.RemotoSerieDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RemotoSerieMapper implements RowMapper<RemotoSerieDto> {

    @SneakyThrows
    public RemotoSerieDto toDto(ResultSet rs, int rowNum) {
        // The local is named rs2 because rs is already the ResultSet parameter.
        RemotoSerieDto rs2 = new RemotoSerieDto();
        rs2.setId(rs.getInt("id"));
        rs2.setRemotoCategoriaId(rs.getInt("remotoCategoriaId"));
        rs2.setSerie(rs.getString("serie"));
        return rs2;
    }

    @Override
    public RemotoSerieDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
