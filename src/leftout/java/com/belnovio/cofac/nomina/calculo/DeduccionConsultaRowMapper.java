/*
 * Turns each JDBC result row into a DeduccionConsultaDto for Spring's RowMapper contract, where
 * mapRow only delegates to mapDeduccion and the row index is ignored.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class DeduccionConsultaRowMapper implements RowMapper<DeduccionConsultaDto> {
    final CalculoAnualNominaServiceImpl owner;

    DeduccionConsultaRowMapper(CalculoAnualNominaServiceImpl owner) {
        this.owner = owner;
    }

    public DeduccionConsultaDto mapDeduccion(ResultSet resultSet, int i) throws SQLException {
        DeduccionConsultaDto item = new DeduccionConsultaDto();
        // Columns are read by 1-based position, so the query's select list must be ordered:
        // employee id, satClave, taxed amount, exempt amount, then the payment timestamp.
        item.setEmpleadoId(resultSet.getInt(1));
        item.setSatClave(resultSet.getString(2));
        item.setImporteGravado(resultSet.getBigDecimal(3));
        item.setImporteExento(resultSet.getBigDecimal(4));
        item.setNominaFechaPago(resultSet.getTimestamp(5));
        return item;
    }

    @Override
    public DeduccionConsultaDto mapRow(ResultSet resultSet, int i) throws SQLException {
        return mapDeduccion(resultSet, i);
    }

}
