/*
 * Maps a disability row into a CfdiIncapacidadNominaDto with its calculation, employee, day count,
 * tipo and discount amount, implementing Spring's RowMapper directly.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CfdiIncapacidadNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class CfdiIncapacidadNominaRowMapper implements RowMapper<CfdiIncapacidadNominaDto> {

    @Override
    @SneakyThrows
    public CfdiIncapacidadNominaDto mapRow(ResultSet rs, int rowNum) {
        CfdiIncapacidadNominaDto dto = new CfdiIncapacidadNominaDto();
        dto.setId(rs.getInt("id"));
        dto.setCalculoId(rs.getInt("calculoId"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setDias(rs.getInt("dias"));
        dto.setTipo(rs.getString("tipo"));
        // descuento stays null for a NULL column, while dias and the ids become 0.
        dto.setDescuento(rs.getBigDecimal("descuento"));
        return dto;
    }
}
