/*
 * Maps each incapacidad row of a nomina into an IncapacidadDto. mapRow forwards to mapIncapacidad,
 * which reads five columns by label and implements Spring's RowMapper directly.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class IncapacidadRowMapper implements RowMapper<IncapacidadDto> {

    @SneakyThrows
    public IncapacidadDto mapIncapacidad(ResultSet rs, int row){
        IncapacidadDto incapacidadDto = new IncapacidadDto();
        incapacidadDto.setId(rs.getInt("id"));
        incapacidadDto.setNominaId(rs.getInt("nominaId"));
        incapacidadDto.setDias(rs.getInt("dias"));
        incapacidadDto.setTipo(rs.getString("tipo"));
        // descuento stays null on SQL NULL, while dias and nominaId read as 0.
        incapacidadDto.setDescuento(rs.getBigDecimal("descuento"));
        return incapacidadDto;
    }

    @Override
    public IncapacidadDto mapRow(ResultSet rs, int rowNum){
        return mapIncapacidad(rs, rowNum);
    }
}
