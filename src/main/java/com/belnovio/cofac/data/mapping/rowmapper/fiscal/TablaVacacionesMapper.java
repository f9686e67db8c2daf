/*
 * Maps each row to a TablaVacacionesDto: a named band of seniority from antiguedadInicial to
 * antiguedadFinal with its vacation days and prima. mapRow delegates to toDto.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class TablaVacacionesMapper implements RowMapper<TablaVacacionesDto> {

    @SneakyThrows
    public TablaVacacionesDto toDto(ResultSet rr, int i) {
        TablaVacacionesDto v = new TablaVacacionesDto();
        v.setId(rr.getInt("id"));
        v.setNombre(rr.getString("nombre"));
        // The seniority and day columns use getInt, so a NULL in any of them becomes 0 rather than
        // null.
        v.setAntiguedadInicial(rr.getInt("antiguedadInicial"));
        v.setAntiguedadFinal(rr.getInt("antiguedadFinal"));
        v.setDiasVacaciones(rr.getInt("diasVacaciones"));
        v.setPrima(rr.getBigDecimal("prima"));
        return v;
    }

    @Override
    public TablaVacacionesDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
