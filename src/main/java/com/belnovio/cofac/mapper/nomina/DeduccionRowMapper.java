/*
 * Maps a deduction row into a DeduccionDto holding its payroll id, clave, description, SAT key,
 * taxed and exempt amounts, and receipt id.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class DeduccionRowMapper implements RowMapper<DeduccionDto> {

    @Override
    @SneakyThrows
    public DeduccionDto mapRow(ResultSet rs, int rowNum) {
        DeduccionDto dto = new DeduccionDto();
        dto.setId(rs.getInt("id"));
        dto.setNominaId(rs.getInt("nominaId"));
        dto.setClave(rs.getString("clave"));
        dto.setDescripcion(rs.getString("descripcion"));
        dto.setSatClave(rs.getString("satClave"));
        // Taxed and exempt amounts stay null when NULL in the row; ingresoId becomes 0 instead.
        dto.setImporteGravado(rs.getBigDecimal("importeGravado"));
        dto.setImporteExento(rs.getBigDecimal("importeExento"));
        dto.setIngresoId(rs.getInt("ingresoId"));
        return dto;
    }
}
