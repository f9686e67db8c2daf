/*
 * Builds one RemotoCategoriaDto per row from id, remotoEmpresaId and categoria, and mapRow
 * forwards to toDto.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.RemotoCategoriaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RemotoCategoriaMapper implements RowMapper<RemotoCategoriaDto> {

    @SneakyThrows
    public RemotoCategoriaDto toDto(ResultSet rs, int rowNum) {
        RemotoCategoriaDto rc = new RemotoCategoriaDto();
        rc.setId(rs.getInt("id"));
        // A NULL remotoEmpresaId becomes 0 through getInt.
        rc.setRemotoEmpresaId(rs.getInt("remotoEmpresaId"));
        rc.setCategoria(rs.getString("categoria"));
        return rc;
    }

    @Override
    public RemotoCategoriaDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
