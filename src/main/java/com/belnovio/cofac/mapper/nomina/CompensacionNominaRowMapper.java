/*
 * Maps a compensation row into a CompensacionNominaDto, linking employee, calculation, payroll and
 * year with the saldoFavor, monto and remanente amounts.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class CompensacionNominaRowMapper implements RowMapper<CompensacionNominaDto> {

    @Override
    @SneakyThrows
    public CompensacionNominaDto mapRow(ResultSet rs, int rowNum) {
        CompensacionNominaDto dto = new CompensacionNominaDto();
        dto.setId(rs.getInt("id"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setCalculoId(rs.getInt("calculoId"));
        dto.setNominaId(rs.getInt("nominaId"));
        dto.setAnio(rs.getInt("anio"));
        // The three amounts are read as BigDecimal to keep exact decimals; a NULL gives null,
        // whereas the int ids give 0.
        dto.setSaldoFavor(rs.getBigDecimal("saldoFavor"));
        dto.setMonto(rs.getBigDecimal("monto"));
        dto.setRemanente(rs.getBigDecimal("remanente"));
        return dto;
    }
}
