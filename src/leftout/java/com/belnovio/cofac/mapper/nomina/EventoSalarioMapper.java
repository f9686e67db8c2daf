/*
 * Converts one salary-event row into an EventoSalarioDto, grouping the copied columns into event
 * data, dates, increment, salary amounts and salary type. Three salary amounts pass through
 * CurrencyUtils.normalize before they are stored, while the integration factor and the increment
 * value are kept exactly as read. mapRow simply forwards each JdbcTemplate row here.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class EventoSalarioMapper implements RowMapper<EventoSalarioDto> {

  @SneakyThrows
  public EventoSalarioDto toEventoSalarioDto(ResultSet rs, int rowNum) {
    EventoSalarioDto eventoSalarioDto = new EventoSalarioDto();

    // Información del evento
    eventoSalarioDto.setId(rs.getInt("id"));
    eventoSalarioDto.setEmpleadoId(rs.getInt("empleadoId"));
    eventoSalarioDto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    eventoSalarioDto.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
    eventoSalarioDto.setEmpleadoStatus(rs.getString("empleadoStatus"));
    eventoSalarioDto.setPersonaId(rs.getInt("personaId"));
    eventoSalarioDto.setPersonaNombre(rs.getString("personaNombre"));

    // Fecha del evento
    eventoSalarioDto.setFecha(rs.getTimestamp("fecha"));
    eventoSalarioDto.setFechaIdse(rs.getTimestamp("fechaidse"));

    // Tipo de evento e incremento
    eventoSalarioDto.setTipoEvento(rs.getString("tipoEvento"));
    eventoSalarioDto.setTipoIncremento(rs.getString("tipoIncremento"));
    eventoSalarioDto.setValorIncremento(rs.getBigDecimal("valorIncremento"));

    // Salarios
    eventoSalarioDto.setSalarioDiario(CurrencyUtils.normalize(rs.getBigDecimal("salarioDiario")));
    eventoSalarioDto.setFactorIntegracion(rs.getBigDecimal("factorIntegracion"));
    eventoSalarioDto.setSalarioDiarioIntegrado(CurrencyUtils.normalize(rs.getBigDecimal("salarioDiarioIntegrado")));
    eventoSalarioDto.setSalarioBaseCotizacion(CurrencyUtils.normalize(rs.getBigDecimal("salarioBaseCotizacion")));

    // Tipo de salario y de pago
    eventoSalarioDto.setTipoSalario(rs.getString("tiposalario"));
    eventoSalarioDto.setTipoPago(rs.getString("tipopago"));

    return eventoSalarioDto;
  }

  @Override
  public EventoSalarioDto mapRow(ResultSet rs, int rowNum) {
    return toEventoSalarioDto(rs, rowNum);
  }

}
