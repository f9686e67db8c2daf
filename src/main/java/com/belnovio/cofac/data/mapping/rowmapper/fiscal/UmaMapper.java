/*
 * Maps each row to a UmaDto with a desde and hasta validity range and its diario, mensual and
 * anual amounts. It extends RowMapperBase for convertDate, and mapRow delegates to toDto.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.UmaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class UmaMapper extends RowMapperBase<UmaDto> {

    @SneakyThrows
    public UmaDto toDto(ResultSet rr, int i) {
        UmaDto m = new UmaDto();
        m.setId(rr.getInt("id"));
        // NULL range dates become null LocalDate values.
        m.setDesde(convertDate(rr.getDate("desde")));
        m.setHasta(convertDate(rr.getDate("hasta")));
        m.setDiario(rr.getBigDecimal("diario"));
        m.setMensual(rr.getBigDecimal("mensual"));
        m.setAnual(rr.getBigDecimal("anual"));
        return m;
    }

    @Override
    public UmaDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
