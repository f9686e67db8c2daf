/*
 * Maps each vacation-payment row, which carries vacacionesId and calculoPago fields, into a
 * PagoVacacionesDto. mapRow forwards to mapPagoVacaciones, and fechaInicio and fechaTermino pass
 * through convertDate from RowMapperBase.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class PagoVacacionesRowMapper extends RowMapperBase<PagoVacacionesDto> {

    @SneakyThrows
    public PagoVacacionesDto mapPagoVacaciones(ResultSet rs, int row){
        PagoVacacionesDto pagoVacacionesDto = new PagoVacacionesDto();
        pagoVacacionesDto.setId(rs.getInt("id"));
        pagoVacacionesDto.setVacacionesId(rs.getInt("vacacionesId"));
        pagoVacacionesDto.setFechaInicio(convertDate(rs.getDate("fechaInicio")));
        pagoVacacionesDto.setFechaTermino(convertDate(rs.getDate("fechaTermino")));
        pagoVacacionesDto.setTipoPago(rs.getString("tipoPago"));
        // diasPago is a BigDecimal, so a partial count such as 2.5 days survives unrounded.
        // calculoPagoId and calculoPagoPeriodo read as 0 when NULL.
        pagoVacacionesDto.setDiasPago(rs.getBigDecimal("diasPago"));
        pagoVacacionesDto.setImportePago(rs.getBigDecimal("importePago"));
        pagoVacacionesDto.setCalculoPagoId(rs.getInt("calculoPagoId"));
        pagoVacacionesDto.setCalculoPagoPeriodo(rs.getInt("calculoPagoPeriodo"));
        return pagoVacacionesDto;
    }

    @Override
    public PagoVacacionesDto mapRow(ResultSet rs, int row){
        return mapPagoVacaciones(rs, row);
    }
}
