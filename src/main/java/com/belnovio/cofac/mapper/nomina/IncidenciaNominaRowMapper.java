/*
 * Maps an incident row into an IncidenciaNominaDto. It copies the creator and creation time, the
 * employee and person, and the concept with its description, type and virtual flag. It also copies
 * the year, period, value and date, and whether the incident was automatic.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class IncidenciaNominaRowMapper extends RowMapperBase<IncidenciaNominaDto> {
    @Override
    @SneakyThrows
    public IncidenciaNominaDto mapRow(ResultSet rs, int rowNum) {
        IncidenciaNominaDto dto = new IncidenciaNominaDto();
        dto.setId(rs.getInt("id"));
        dto.setCreacion(convertTimestamp(rs.getTimestamp("creacion")));
        dto.setCreador(rs.getString("creador"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
        dto.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
        dto.setPersonaId(rs.getInt("personaId"));
        dto.setPersonaNombre(rs.getString("personaNombre"));
        dto.setConcepto(rs.getString("concepto"));
        dto.setConceptoDescripcion(rs.getString("conceptoDescripcion"));
        dto.setConceptoTipo(rs.getString("conceptoTipo"));
        // conceptoVirtual and automatica read false for NULL, while valor stays null.
        dto.setConceptoVirtual(rs.getBoolean("conceptoVirtual"));
        dto.setAnio(rs.getInt("anio"));
        dto.setPeriodo(rs.getInt("periodo"));
        dto.setValor(rs.getBigDecimal("valor"));
        // creacion is a timestamp and fecha a date, so each goes through its own converter from
        // RowMapperBase.
        dto.setFecha(convertDate(rs.getDate("fecha")));
        dto.setAutomatica(rs.getBoolean("automatica"));
        return dto;
    }
}
