/*
 * Builds one InpcDto per result-set row from id, a desde and hasta date range, and the inpc value.
 * mapRow only forwards to toDto, so both return the same object.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.global.fiscal.InpcDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class InpcMapper extends RowMapperBase<InpcDto> {

    @SneakyThrows
    public InpcDto toDto(ResultSet rr, int i) {
        InpcDto v = new InpcDto();
        v.setId(rr.getInt("id"));
        // A NULL desde or hasta becomes null through convertDate.
        v.setDesde(convertDate(rr.getDate("desde")));
        v.setHasta(convertDate(rr.getDate("hasta")));
        v.setInpc(rr.getBigDecimal("inpc"));
        return v;
    }

    @Override
    public InpcDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
