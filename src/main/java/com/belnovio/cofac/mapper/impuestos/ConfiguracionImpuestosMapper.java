/*
 * Turns one tax-configuration row, keyed by applicability, year and month, into a
 * ConfiguracionImpuestosDto. mapRow forwards each Spring JDBC row to mapRowToDto.
 */
package com.belnovio.cofac.mapper.impuestos;

import com.belnovio.cofac.dto.empresa.impuestos.ConfiguracionImpuestosDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

public class ConfiguracionImpuestosMapper implements RowMapper<ConfiguracionImpuestosDto> {

    @SneakyThrows
    public ConfiguracionImpuestosDto mapRowToDto(ResultSet rs, int rowNum) {
        var dto = new ConfiguracionImpuestosDto();
        dto.setAplicaPara(rs.getString("aplicaPara"));
        dto.setAnio(rs.getInt("anio"));
        dto.setMes(rs.getInt("mes"));
        // The column must hold JSON object text. Otherwise org.json throws JSONException, which
        // propagates out of the row mapping.
        dto.setConfiguracion(new JSONObject(rs.getString("configuracion")));
        return dto;
    }

    @Override
    public ConfiguracionImpuestosDto mapRow(ResultSet rs, int rowNum) {
        return mapRowToDto(rs, rowNum);
    }
}
