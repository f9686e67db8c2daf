/*
 * Reads one ISR provisions bracket per row into an IsrProvisionesDto: aplicaPara, periodicidad,
 * anio, limits, fixed quota and excess percentage. mapRow delegates to toDto, which copies each
 * column as it is.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.IsrProvisionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class IsrProvisionesMapper implements RowMapper<IsrProvisionesDto> {

    @SneakyThrows
    public IsrProvisionesDto toDto(ResultSet rr, int i) {
        IsrProvisionesDto v = new IsrProvisionesDto();
        v.setId(rr.getInt("id"));
        v.setAplicaPara(rr.getString("aplicaPara"));
        v.setPeriodicidad(rr.getString("periodicidad"));
        // getInt yields 0 when anio is NULL, so a missing year reads as 0 rather than null.
        v.setAnio(rr.getInt("anio"));
        v.setLimiteInferior(rr.getBigDecimal("limiteInferior"));
        v.setLimiteSuperior(rr.getBigDecimal("limiteSuperior"));
        v.setCuotaFija(rr.getBigDecimal("cuotaFija"));
        v.setPorcentajeExcedente(rr.getBigDecimal("porcentajeExcedente"));
        return v;
    }

    @Override
    public IsrProvisionesDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
