/*
 * Maps each row into a RolAsistenciaDto with employee, date, descanso flag and hours, the date
 * going through RowMapperBase's convertDate.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class RolAsistenciaRowMapper extends RowMapperBase<RolAsistenciaDto> {

    @Override
    @SneakyThrows
    public RolAsistenciaDto mapRow(ResultSet rs, int rowNum) {
        RolAsistenciaDto dto = new RolAsistenciaDto();
        dto.setId(rs.getInt("id"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setFecha(convertDate(rs.getDate("fecha")));
        // descanso reads false for NULL, while horas stays null.
        dto.setDescanso(rs.getBoolean("descanso"));
        dto.setHoras(rs.getBigDecimal("horas"));
        return dto;
    }
}
