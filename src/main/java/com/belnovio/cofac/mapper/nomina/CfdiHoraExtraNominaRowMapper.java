/*
 * Builds a CfdiHoraExtraNominaDto from each row, keyed by calculation and employee. The class
 * implements Spring's RowMapper directly instead of extending RowMapperBase and reads no date
 * columns. mapRow just forwards to mapCfdiHoraExtraNomina.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CfdiHoraExtraNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class CfdiHoraExtraNominaRowMapper implements RowMapper<CfdiHoraExtraNominaDto> {

    @SneakyThrows
    public CfdiHoraExtraNominaDto mapCfdiHoraExtraNomina(ResultSet rs, int row){
        CfdiHoraExtraNominaDto horaExtraNominaDto = new CfdiHoraExtraNominaDto();
        horaExtraNominaDto.setId(rs.getInt("id"));
        // calculoId, empleadoId, dias and horas read as 0 when NULL, never null. importe stays
        // null in that case.
        horaExtraNominaDto.setCalculoId(rs.getInt("calculoId"));
        horaExtraNominaDto.setEmpleadoId(rs.getInt("empleadoId"));
        horaExtraNominaDto.setDias(rs.getInt("dias"));
        horaExtraNominaDto.setTipo(rs.getString("tipo"));
        horaExtraNominaDto.setHoras(rs.getInt("horas"));
        horaExtraNominaDto.setImporte(rs.getBigDecimal("importe"));
        return horaExtraNominaDto;
    }

    @Override
    public CfdiHoraExtraNominaDto mapRow(ResultSet rs, int row){
        return mapCfdiHoraExtraNomina(rs, row);
    }
}
