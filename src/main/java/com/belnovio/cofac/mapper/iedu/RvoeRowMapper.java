/*
 * Maps a row to an RvoeDto with id, clave, descripcion and deshabilitado. mapRow delegates to
 * mapRvoe for each row Spring supplies.
 */
package com.belnovio.cofac.mapper.iedu;

import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RvoeRowMapper implements RowMapper<RvoeDto> {

    @SneakyThrows
    public RvoeDto mapRvoe(ResultSet rs, int rowNumber) {
        RvoeDto rvoe = new RvoeDto();

        rvoe.setId(rs.getInt("id"));
        rvoe.setClave(rs.getString("clave"));
        rvoe.setDescripcion(rs.getString("descripcion"));
        // A NULL deshabilitado is read as false, so the entry counts as enabled.
        rvoe.setDeshabilitado(rs.getBoolean("deshabilitado"));

        return rvoe;
    }

    @Override
    public RvoeDto mapRow(ResultSet rs, int rowNumber) {
        return mapRvoe(rs, rowNumber);
    }
}
