/*
 * Maps each row to an IsrAnualDto holding anio and one bracket: lower and upper limits, fixed
 * quota and excess percentage. It implements RowMapper directly, reads no dates, and mapRow
 * delegates to toDto.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.IsrAnualDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class IsrAnualMapper implements RowMapper<IsrAnualDto> {

    /**
     * SneakyThrows lets a SQLException, such as one from a missing column, escape unchecked even
     * though toDto declares none.
     */
    @SneakyThrows
    public IsrAnualDto toDto(ResultSet rr, int i) {
        IsrAnualDto v = new IsrAnualDto();
        v.setId(rr.getInt("id"));
        v.setAnio(rr.getInt("anio"));
        v.setLimiteInferior(rr.getBigDecimal("limiteInferior"));
        v.setLimiteSuperior(rr.getBigDecimal("limiteSuperior"));
        v.setCuotaFija(rr.getBigDecimal("cuotaFija"));
        v.setPorcentajeExcedente(rr.getBigDecimal("porcentajeExcedente"));
        return v;
    }

    @Override
    public IsrAnualDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
