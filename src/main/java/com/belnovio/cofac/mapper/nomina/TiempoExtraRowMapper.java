/*
 * Maps each row into a TiempoExtraDto with id, employee, date and hours; the date passes through
 * convertDate inherited from RowMapperBase.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class TiempoExtraRowMapper extends RowMapperBase<TiempoExtraDto> {

    @Override
    @SneakyThrows
    public TiempoExtraDto mapRow(ResultSet rs, int rowNum) {
        TiempoExtraDto dto = new TiempoExtraDto();
        dto.setId(rs.getInt("id"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setFecha(convertDate(rs.getDate("fecha")));
        // Hours are kept as BigDecimal so fractional values stay exact; NULL gives null.
        dto.setHoras(rs.getBigDecimal("horas"));
        return dto;
    }
}
