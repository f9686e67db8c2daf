/*
 * Reads id and valor from each row into a UmiDto, and mapRow forwards to toDto.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.UmiDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class UmiMapper implements RowMapper<UmiDto> {

    @SneakyThrows
    public UmiDto toDto(ResultSet rr, int i) {
        UmiDto v = new UmiDto();
        v.setId(rr.getInt("id"));
        // A NULL valor stays null.
        v.setValor(rr.getBigDecimal("valor"));
        return v;
    }

    @Override
    public UmiDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
