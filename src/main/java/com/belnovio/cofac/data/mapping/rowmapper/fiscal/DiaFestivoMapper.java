/*
 * Turns each result-set row into a DiaFestivoDto holding id, fecha, motivo and empresaid. Spring's
 * JdbcTemplate calls mapRow once per row, and mapRow simply hands the row to toDto.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class DiaFestivoMapper extends RowMapperBase<DiaFestivoDto> {

    @SneakyThrows
    public DiaFestivoDto toDto(ResultSet rr, int i) {
        DiaFestivoDto r = new DiaFestivoDto();
        r.setId(rr.getInt("id"));
        // convertDate turns a NULL fecha into a null LocalDate instead of failing.
        r.setFecha(convertDate(rr.getDate("fecha")));
        r.setMotivo(rr.getString("motivo"));
        r.setEmpresaId(rr.getInt("empresaid"));
        return r;
    }

    @Override
    public DiaFestivoDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
