/*
 * Maps each row to a SalarioMinimoDto with zona, anio, a desde and hasta range and the salario
 * amount. It extends RowMapperBase for its convertDate helper, and mapRow delegates to toDto.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class SalarioMinimoMapper extends RowMapperBase<SalarioMinimoDto> {

    @SneakyThrows
    public SalarioMinimoDto toDto(ResultSet rr, int i) {
        SalarioMinimoDto v = new SalarioMinimoDto();
        v.setId(rr.getInt("id"));
        v.setZona(rr.getString("zona"));
        v.setAnio(rr.getInt("anio"));
        // NULL range dates become null LocalDate values through convertDate.
        v.setDesde(convertDate(rr.getDate("desde")));
        v.setHasta(convertDate(rr.getDate("hasta")));
        v.setSalario(rr.getBigDecimal("salario"));
        return v;
    }

    @Override
    public SalarioMinimoDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
