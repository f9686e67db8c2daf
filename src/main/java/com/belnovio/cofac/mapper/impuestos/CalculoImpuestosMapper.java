/*
 * Copies one stored tax-calculation row into a CalculoImpuestosDto: its type, year, periodicity,
 * identifier, last-change and last-calculation times, and a values string. Spring JDBC calls
 * mapRow per row, which delegates to mapRowToDto.
 */
package com.belnovio.cofac.mapper.impuestos;

import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CalculoImpuestosMapper implements RowMapper<CalculoImpuestosDto> {

    @SneakyThrows
    public CalculoImpuestosDto mapRowToDto(ResultSet rs, int rowNum) {
        var dto = new CalculoImpuestosDto();
        dto.setId(rs.getInt("id"));
        dto.setTipo(rs.getString("tipo"));
        dto.setAplicaPara(rs.getString("aplicaPara"));
        dto.setAnio(rs.getInt("anio"));
        dto.setPeriodicidad(rs.getString("periodicidad"));
        dto.setIdentificador(rs.getString("identificador"));
        dto.setUltimoCambio(rs.getTimestamp("ultimoCambio"));
        dto.setUltimoCalculo(rs.getTimestamp("ultimoCalculo"));
        // The values column is kept as a raw string here and is not parsed.
        dto.setValores(rs.getString("valores"));
        return dto;
    }

    @Override
    public CalculoImpuestosDto mapRow(ResultSet rs, int rowNum) {
        return mapRowToDto(rs, rowNum);
    }
}
