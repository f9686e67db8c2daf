/*
 * Builds one EventoSalarioDto per result row from salary-event columns joined with employee and
 * person columns, passing date columns through the inherited convertDate and rounding three salary
 * amounts with CfdiReportUtils.round2.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.sql.ResultSet;

import lombok.SneakyThrows;

/**
 * Maps one salary event of an employee, with joined employee and person columns.
 */
public class EventoSalarioRowMapper extends RowMapperBase<EventoSalarioDto> {

    @Override
    @SneakyThrows
    public EventoSalarioDto mapRow(ResultSet rs, int rowNum) {
        EventoSalarioDto dto = new EventoSalarioDto();
        dto.setId(rs.getInt("id"));
        // NULL ids and a NULL empleadoNumero read as 0.
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
        dto.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
        dto.setEmpleadoStatus(rs.getString("empleadoStatus"));
        dto.setPersonaId(rs.getInt("personaId"));
        dto.setPersonaNombre(rs.getString("personaNombre"));
        dto.setRegimenFiscal(rs.getString("regimenfiscal"));
        // getDate returns null for a NULL column, so convertDate is handed null when fecha or
        // fechaImss is NULL.
        dto.setFecha(convertDate(rs.getDate("fecha")));
        dto.setFechaImss(convertDate(rs.getDate("fechaimss")));
        dto.setTipoEvento(rs.getString("tipoEvento"));
        dto.setTipoIncremento(rs.getString("tipoIncremento"));
        // Unlike the int columns, getBigDecimal gives null for NULL, so valorIncremento and
        // factorIntegracion can stay null and round2 can be handed null.
        dto.setValorIncremento(rs.getBigDecimal("valorIncremento"));
        // salarioDiario, salarioDiarioIntegrado and salarioBaseCotizacion go through
        // CfdiReportUtils.round2. factorIntegracion and valorIncremento are kept as read.
        dto.setSalarioDiario(CfdiReportUtils.round2(rs.getBigDecimal("salarioDiario")));
        dto.setFactorIntegracion(rs.getBigDecimal("factorIntegracion"));
        dto.setSalarioDiarioIntegrado(CfdiReportUtils.round2(rs.getBigDecimal("salarioDiarioIntegrado")));
        dto.setSalarioBaseCotizacion(CfdiReportUtils.round2(rs.getBigDecimal("salarioBaseCotizacion")));
        dto.setTipoSalario(rs.getString("tiposalario"));
        dto.setTipoPago(rs.getString("tipopago"));
        return dto;
    }
}
