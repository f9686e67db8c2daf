/*
 * Maps one payment row that belongs to a prima vacacional record, linked through
 * primaVacacionalId, into a PagoPrimaVacacionalDto, along with the id and period of the
 * calculation it references.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class PagoPrimaVacacionalMapper implements RowMapper<PagoPrimaVacacionalDto> {

  @SneakyThrows
  public PagoPrimaVacacionalDto toPagoPrimaVacacionalDto(ResultSet rs, int rowNum) {
    PagoPrimaVacacionalDto pagoDto = new PagoPrimaVacacionalDto();
    pagoDto.setId(rs.getInt("id"));
    pagoDto.setPrimaVacacionalId(rs.getInt("primaVacacionalId"));
    pagoDto.setFechaPago(rs.getTimestamp("fechaPago"));
    pagoDto.setTipoPago(rs.getString("tipoPago"));
    pagoDto.setDiasPago(rs.getBigDecimal("diasPago"));
    pagoDto.setImportePago(rs.getBigDecimal("importePago"));
    // calculoPagoId and calculoPagoPeriodo read as 0 when their columns are NULL, because getInt
    // maps SQL NULL to 0.
    pagoDto.setCalculoPagoId(rs.getInt("calculoPagoId"));
    pagoDto.setCalculoPagoPeriodo(rs.getInt("calculoPagoPeriodo"));
    return pagoDto;
  }

  @Override
  public PagoPrimaVacacionalDto mapRow(ResultSet rs, int rowNum) {
    return toPagoPrimaVacacionalDto(rs, rowNum);
  }

}
