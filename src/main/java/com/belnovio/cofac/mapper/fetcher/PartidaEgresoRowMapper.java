/*
 * Builds a PartidaEgresoFetcherDto from each row by column label, reading id, cantidad, unidad,
 * descripcion, costoUnitario and importe along with egresoId and fechaExpedicion, all aliased
 * exactly so.
 */
package com.belnovio.cofac.mapper.fetcher;

import com.belnovio.cofac.dto.fetcher.PartidaEgresoFetcherDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class PartidaEgresoRowMapper implements RowMapper<PartidaEgresoFetcherDto> {

    @Override
    public PartidaEgresoFetcherDto mapRow(ResultSet rs, int rowNum) throws SQLException {
        PartidaEgresoFetcherDto partida = new PartidaEgresoFetcherDto();
        partida.setId(rs.getInt("id"));
        partida.setCantidad(rs.getBigDecimal("cantidad"));
        partida.setUnidad(rs.getString("unidad"));
        partida.setDescripcion(rs.getString("descripcion"));
        partida.setCostoUnitario(rs.getBigDecimal("costoUnitario"));
        // importe is copied as stored and is not computed here from cantidad and costoUnitario;
        // BigDecimal columns are null on SQL NULL, while id and egresoId become 0.
        partida.setImporte(rs.getBigDecimal("importe"));
        partida.setEgresoId(rs.getInt("egresoId"));
        partida.setFechaExpedicion(rs.getTimestamp("fechaExpedicion"));
        return partida;
    }
}
