/*
 * Maps each row of a nomina's hora-extra entries into a HoraExtraDto through mapHoraExtra, which
 * mapRow calls once per row. The class implements Spring's RowMapper directly and reads no date
 * columns.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class HoraExtraRowMapper implements RowMapper<HoraExtraDto> {

    @SneakyThrows
    public HoraExtraDto mapHoraExtra(ResultSet rs, int row){
        HoraExtraDto horaExtraDto = new HoraExtraDto();
        horaExtraDto.setId(rs.getInt("id"));
        // nominaId, dias and horas read as 0 when NULL, while tipo and importe stay null.
        horaExtraDto.setNominaId(rs.getInt("nominaId"));
        horaExtraDto.setDias(rs.getInt("dias"));
        horaExtraDto.setTipo(rs.getString("tipo"));
        horaExtraDto.setHoras(rs.getInt("horas"));
        horaExtraDto.setImporte(rs.getBigDecimal("importe"));
        return horaExtraDto;
    }

    @Override
    public HoraExtraDto mapRow(ResultSet rs, int rowNum){
        return mapHoraExtra(rs, rowNum);
    }
}
