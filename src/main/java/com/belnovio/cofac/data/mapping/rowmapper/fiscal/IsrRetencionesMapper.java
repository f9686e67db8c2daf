/*
 * Maps each row to an IsrRetencionesDto, one withholding bracket keyed by periodicidad and anio
 * with limits, fixed quota and excess percentage. mapRow delegates to toDto.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class IsrRetencionesMapper implements RowMapper<IsrRetencionesDto> {

    @SneakyThrows
    public IsrRetencionesDto toDto(ResultSet rr, int i) {
        IsrRetencionesDto v = new IsrRetencionesDto();
        v.setId(rr.getInt("id"));
        v.setPeriodicidad(rr.getString("periodicidad"));
        v.setAnio(rr.getInt("anio"));
        // getBigDecimal keeps SQL NULL as null, so a NULL limit arrives as null, not zero, and
        // callers comparing amounts must check for it.
        v.setLimiteInferior(rr.getBigDecimal("limiteInferior"));
        v.setLimiteSuperior(rr.getBigDecimal("limiteSuperior"));
        v.setCuotaFija(rr.getBigDecimal("cuotaFija"));
        v.setPorcentajeExcedente(rr.getBigDecimal("porcentajeExcedente"));
        return v;
    }

    @Override
    public IsrRetencionesDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
