/*
 * Maps each row of a payment movement query into a MovimientoPagoIngresoDto that links a payment
 * to one income document. It records the exchange rate, installment number, previous balance,
 * amount paid and remaining balance. mapRow delegates to mapMovimientoPagoIngreso, and no value is
 * computed, so the balances arrive exactly as stored.
 */
package com.belnovio.cofac.mapper.pago;

import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper para {@link MovimientoPagoIngresoDto}.
 */
public class MovimientoPagoIngresoRowMapper implements RowMapper<MovimientoPagoIngresoDto> {

  @SneakyThrows
  public MovimientoPagoIngresoDto mapMovimientoPagoIngreso(ResultSet rs, int rowNum) {
    MovimientoPagoIngresoDto dto = new MovimientoPagoIngresoDto();

    // Campos principales
    dto.setId(rs.getInt("id"));
    dto.setPagoIngresoId(rs.getInt("pagoIngresoId"));
    dto.setIngresoId(rs.getInt("ingresoId"));
    dto.setIngresoModalidad(rs.getString("ingresoModalidad"));
    dto.setIngresoUuid(rs.getString("ingresoUuid"));
    dto.setIngresoSerie(rs.getString("ingresoSerie"));
    dto.setIngresoFolio(rs.getString("ingresoFolio"));
    dto.setIngresoMetodoPago(rs.getString("ingresoMetodoPago"));
    dto.setIngresoMoneda(rs.getString("ingresoMoneda"));

    // Campos de los datos del pago
    dto.setTipoCambio(rs.getBigDecimal("tipoCambio"));
    // tipoCambio and the three balances stay null on SQL NULL, but parcialidad reads 0.
    dto.setParcialidad(rs.getInt("parcialidad"));
    dto.setSaldoAnterior(rs.getBigDecimal("saldoAnterior"));
    dto.setImportePagado(rs.getBigDecimal("importePagado"));
    dto.setSaldoInsoluto(rs.getBigDecimal("saldoInsoluto"));

    // Campo objetoimpuesto
    dto.setObjetoImpuesto(rs.getString("objetoimpuesto"));

    // Campo impuestos
    dto.setImpuestos(rs.getString("impuestos"));

    // impuestos was read as a plain string and stored unparsed, so any structure it has is left to
    // the DTO's consumers.
    return dto;
  }

  @Override
  public MovimientoPagoIngresoDto mapRow(ResultSet rs, int rowNum) {
    return mapMovimientoPagoIngreso(rs, rowNum);
  }
}
