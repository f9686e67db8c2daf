/*
 * Builds an ImpuestoEgresoFetcherDto from each row by column label. Each row carries siglas,
 * porcentaje, tipo, local and valor along with egresoId and fechaExpedicion, so the query must
 * select and alias all of these columns.
 */
package com.belnovio.cofac.mapper.fetcher;

import com.belnovio.cofac.dto.fetcher.ImpuestoEgresoFetcherDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ImpuestoEgresoRowMapper implements RowMapper<ImpuestoEgresoFetcherDto> {

    @Override
    public ImpuestoEgresoFetcherDto mapRow(ResultSet rs, int rowNum) throws SQLException {
        ImpuestoEgresoFetcherDto impuesto = new ImpuestoEgresoFetcherDto();
        impuesto.setSiglas(rs.getString("siglas"));
        impuesto.setPorcentaje(rs.getBigDecimal("porcentaje"));
        impuesto.setTipo(rs.getString("tipo"));
        // local reads false and egresoId reads 0 on SQL NULL; the BigDecimal and timestamp columns
        // stay null.
        impuesto.setLocal(rs.getBoolean("local"));
        impuesto.setValor(rs.getBigDecimal("valor"));
        impuesto.setEgresoId(rs.getInt("egresoId"));
        impuesto.setFechaExpedicion(rs.getTimestamp("fechaExpedicion"));
        return impuesto;
    }
}
