/*
 * Maps each row to a MonedaDto holding codigo, the texts for whole and decimal units, alias, the
 * number of decimals and variacion. mapRow delegates to toDto.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.MonedaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class MonedaMapper implements RowMapper<MonedaDto> {

    @SneakyThrows
    public MonedaDto toDto(ResultSet rs, int rowNum) {
        MonedaDto monedaDto = new MonedaDto();
        monedaDto.setCodigo(rs.getString("codigo"));
        monedaDto.setEnteros(rs.getString("enteros"));
        monedaDto.setDecimales(rs.getString("decimales"));
        monedaDto.setAlias(rs.getString("alias"));
        // JDBC matches column labels case-insensitively, so nodecimales finds the column, and a
        // NULL gives 0.
        monedaDto.setNoDecimales(rs.getInt("nodecimales"));
        monedaDto.setVariacion(rs.getBigDecimal("variacion"));
        return monedaDto;
    }

    @Override
    public MonedaDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }

}
