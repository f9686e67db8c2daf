/*
 * Turns each row into a TipoCambioDto carrying divisa, fecha and the exchange factor. It extends
 * RowMapperBase for convertDate, and mapRow delegates to toDto.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.fiscal.TipoCambioDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class TipoCambioMapper extends RowMapperBase<TipoCambioDto> {

    @SneakyThrows
    public TipoCambioDto toDto(ResultSet rr, int i) {
        TipoCambioDto tc = new TipoCambioDto();
        tc.setId(rr.getInt("id"));
        tc.setDivisa(rr.getString("divisa"));
        // A NULL fecha yields a null LocalDate, while a NULL factor stays null.
        tc.setFecha(convertDate(rr.getDate("fecha")));
        tc.setFactor(rr.getBigDecimal("factor"));
        return tc;
    }

    @Override
    public TipoCambioDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
