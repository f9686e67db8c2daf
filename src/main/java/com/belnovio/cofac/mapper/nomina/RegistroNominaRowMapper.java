/*
 * Maps one payroll line per employee and concept into a RegistroNominaDto. It pairs calculation,
 * employee, department and person data with the concept's key, description, type, virtual flag and
 * SAT key, plus its exempt and taxed amounts.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

/**
 * Implements Spring's RowMapper directly, reads no dates, and ignores rowNum.
 */
public class RegistroNominaRowMapper implements RowMapper<RegistroNominaDto> {

    @Override
    @SneakyThrows
    public RegistroNominaDto mapRow(ResultSet rs, int rowNum) {
        RegistroNominaDto dto = new RegistroNominaDto();
        dto.setId(rs.getInt("id"));
        dto.setCalculoId(rs.getInt("calculoId"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
        dto.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
        dto.setPersonaId(rs.getInt("personaId"));
        dto.setPersonaNombre(rs.getString("personaNombre"));
        dto.setConcepto(rs.getString("concepto"));
        dto.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
        dto.setConceptoTipo(rs.getString("conceptoTipo"));
        dto.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
        dto.setConceptoSatClave(rs.getString("conceptoSatClave"));
        // Exempt is read before taxed, the reverse of DeduccionRowMapper; the order has no effect
        // because each getter reads by label.
        dto.setImporteExento(rs.getBigDecimal("importeExento"));
        dto.setImporteGravado(rs.getBigDecimal("importeGravado"));
        return dto;
    }
}
