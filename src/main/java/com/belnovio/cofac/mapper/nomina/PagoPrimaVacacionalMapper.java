/*
 * Converts one vacation-bonus payment row into a PagoPrimaVacacionalDto. mapRow forwards each row
 * to mapPagoPrima, and the payment date passes through the convertDate helper of RowMapperBase.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import lombok.val;

public class PagoPrimaVacacionalMapper extends RowMapperBase<PagoPrimaVacacionalDto> {

  @SneakyThrows
  public PagoPrimaVacacionalDto mapPagoPrima(ResultSet rs, int rowNum) {
    val result = new PagoPrimaVacacionalDto();
    result.setId(rs.getInt("id"));
    result.setVacacionesId(rs.getInt("vacacionesId"));
    result.setFechaPago(convertDate(rs.getDate("fechaPago")));
    result.setTipoPago(rs.getString("tipoPago"));
    // Days and amount stay BigDecimal and are null for SQL NULL.
    result.setDiasPago(rs.getBigDecimal("diasPago"));
    result.setImportePago(rs.getBigDecimal("importePago"));
    // A SQL NULL calculation id or period comes back as 0 from getInt, so a payment with no linked
    // calculation reads as id 0 and period 0.
    result.setCalculoPagoId(rs.getInt("calculoPagoId"));
    result.setCalculoPagoPeriodo(rs.getInt("calculoPagoPeriodo"));
    return result;
  }

  @Override
  public PagoPrimaVacacionalDto mapRow(ResultSet rs, int rowNum) {
    return mapPagoPrima(rs, rowNum);
  }
}
