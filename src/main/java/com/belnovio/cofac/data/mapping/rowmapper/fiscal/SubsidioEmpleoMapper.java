/*
 * Builds one SubsidioEmpleoDto per row: periodicidad, anio, lower and upper limits, and the
 * subsidio amount for that band. mapRow delegates to toDto, which copies each column as it is.
 */
package com.belnovio.cofac.data.mapping.rowmapper.fiscal;

import com.belnovio.cofac.dto.global.fiscal.SubsidioEmpleoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class SubsidioEmpleoMapper implements RowMapper<SubsidioEmpleoDto> {

    @SneakyThrows
    public SubsidioEmpleoDto toDto(ResultSet rr, int i) {
        SubsidioEmpleoDto v = new SubsidioEmpleoDto();
        v.setId(rr.getInt("id"));
        v.setPeriodicidad(rr.getString("periodicidad"));
        // A NULL anio reads as 0 through getInt, while NULL decimals below stay null.
        v.setAnio(rr.getInt("anio"));
        v.setLimiteInferior(rr.getBigDecimal("limiteInferior"));
        v.setLimiteSuperior(rr.getBigDecimal("limiteSuperior"));
        v.setSubsidio(rr.getBigDecimal("subsidio"));
        return v;
    }

    @Override
    public SubsidioEmpleoDto mapRow(ResultSet rr, int i) {
        return toDto(rr, i);
    }
}
