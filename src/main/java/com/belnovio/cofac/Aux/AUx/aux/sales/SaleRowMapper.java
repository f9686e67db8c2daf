/*
 * Builds a VentaDto from each JDBC result row by column position, so the query it is used with
 * must return fecha, cajero, tipo, mpDetalle, total and cambio in exactly that order.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class SaleRowMapper implements RowMapper<VentaDto> {
    final SaleServiceImpl context;

    SaleRowMapper(SaleServiceImpl context) {
        this.context = context;
    }

    @Override
    public VentaDto mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        VentaDto dto = new VentaDto();
        // Column indexes are 1-based as JDBC requires, and reading column 1 as a timestamp keeps
        // the time of day along with the date.
        dto.setFecha(resultSet.getTimestamp(1));
        dto.setCajero(resultSet.getString(2));
        dto.setTipo(resultSet.getString(3));
        dto.setMpDetalle(resultSet.getString(4));
        dto.setTotal(resultSet.getBigDecimal(5));
        dto.setCambio(resultSet.getBigDecimal(6));
        return dto;
    }
}
