/*
 * Maps each percepcion row of a nomina into a PercepcionDto. mapRow forwards to mapPercepcion,
 * which reads the columns by label. The class converts no dates and implements Spring's RowMapper
 * directly.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class PercepcionRowMapper implements RowMapper<PercepcionDto> {

    @SneakyThrows
    public PercepcionDto mapPercepcion(ResultSet rs, int row){
        PercepcionDto percepcionDto = new PercepcionDto();
        percepcionDto.setId(rs.getInt("id"));
        percepcionDto.setNominaId(rs.getInt("nominaId"));
        percepcionDto.setClave(rs.getString("clave"));
        percepcionDto.setDescripcion(rs.getString("descripcion"));
        percepcionDto.setSatClave(rs.getString("satClave"));
        // The gravado and exento amounts are kept as separate BigDecimals, each null on SQL NULL.
        // ingresoId, by contrast, reads as 0 when NULL.
        percepcionDto.setImporteGravado(rs.getBigDecimal("importeGravado"));
        percepcionDto.setImporteExento(rs.getBigDecimal("importeExento"));
        percepcionDto.setIngresoId(rs.getInt("ingresoId"));
        return percepcionDto;
    }

    @Override
    public PercepcionDto mapRow(ResultSet rs, int rowNum){
        return mapPercepcion(rs, rowNum);
    }
}
