/*
 * Turns each result row into an AsistenciaDto, copying id, employee id, date and tipo; the date
 * goes through convertDate inherited from RowMapperBase.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class AsistenciaRowMapper extends RowMapperBase<AsistenciaDto> {

    @Override
    @SneakyThrows
    public AsistenciaDto mapRow(ResultSet rs, int rowNum) {
        AsistenciaDto dto = new AsistenciaDto();
        // getInt yields 0 when the id column is SQL NULL.
        dto.setId(rs.getInt("id"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setFecha(convertDate(rs.getDate("fecha")));
        dto.setTipo(rs.getString("tipo"));
        return dto;
    }
}
