/*
 * Maps a cancelled payroll receipt row into a CfdiCanceladoNominaDto. It copies the period,
 * employee and person, then the cancellation timestamp and who cancelled it. Last come the
 * receipt's total, series, folio, UUID, status and the motivo text.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class CfdiCanceladoNominaRowMapper extends RowMapperBase<CfdiCanceladoNominaDto> {
    @Override
    @SneakyThrows
    public CfdiCanceladoNominaDto mapRow(ResultSet rs, int rowNum) {
        CfdiCanceladoNominaDto dto = new CfdiCanceladoNominaDto();
        dto.setId(rs.getInt("id"));
        dto.setAnio(rs.getInt("anio"));
        dto.setPeriodo(rs.getInt("periodo"));
        dto.setPeriodicidad(rs.getString("periodicidad"));

        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));

        dto.setPersonaId(rs.getInt("personaId"));
        dto.setPersonaRfc(rs.getString("personaRfc"));
        dto.setPersonaNombre(rs.getString("personaNombre"));

        // convertTimestamp comes from RowMapperBase; this is the only temporal column read here.
        dto.setCancelacion(convertTimestamp(rs.getTimestamp("cancelacion")));
        dto.setCancelo(rs.getString("cancelo"));
        // ingresoId and ingresoXmlId read 0 if the column is NULL.
        dto.setIngresoId(rs.getInt("ingresoId"));
        dto.setIngresoTotal(rs.getBigDecimal("ingresoTotal"));
        // Series and folio are copied untrimmed and may stay null, and no combined series-folio
        // value is built from them.
        dto.setIngresoSerie(rs.getString("ingresoSerie"));
        dto.setIngresoFolio(rs.getString("ingresoFolio"));
        dto.setIngresoUuid(rs.getString("ingresoUuid"));
        dto.setIngresoXmlId(rs.getInt("ingresoXmlId"));
        dto.setIngresoEnviado(rs.getString("ingresoEnviado"));
        dto.setIngresoStatus(rs.getString("ingresoStatus"));
        dto.setMotivo(rs.getString("motivo"));

        return dto;
    }
}
