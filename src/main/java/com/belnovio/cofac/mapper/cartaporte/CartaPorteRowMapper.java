/*
 * Turns the current row of a JDBC result into a new CartaPorteDto by copying each column, looked
 * up by its label, into the matching setter. Spring's RowMapper contract calls mapRow once per
 * row, and mapRow hands off to mapCartaPorte.
 */
package com.belnovio.cofac.mapper.cartaporte;

import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.CartaPorteDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CartaPorteRowMapper implements RowMapper<CartaPorteDto> {

    /**
     * Lombok's SneakyThrows lets a SQLException from any getter, such as one for a column label
     * absent from the query, escape without a throws clause. rowNumber is never read.
     */
    @SneakyThrows
    public CartaPorteDto mapCartaPorte(ResultSet rs, int rowNumber) {
        CartaPorteDto cartaPorte = new CartaPorteDto();

        cartaPorte.setId(rs.getInt("id"));
        cartaPorte.setFechaCarga(rs.getTimestamp("fechaCarga"));
        cartaPorte.setOperador(rs.getString("operador"));
        cartaPorte.setTractor(rs.getString("tractor"));
        cartaPorte.setPlacaTractor(rs.getString("placaTractor"));
        cartaPorte.setRemolque(rs.getString("remolque"));
        cartaPorte.setPlacaRemolque(rs.getString("placaRemolque"));
        cartaPorte.setCantidad(rs.getString("cantidad"));
        cartaPorte.setPeso(rs.getString("peso"));
        cartaPorte.setDiceContiene(rs.getString("diceContiene"));
        cartaPorte.setOrigen(rs.getString("origen"));
        cartaPorte.setDestino(rs.getString("destino"));
        // A NULL incluirContrato reads as false and a NULL id reads as 0, while NULL strings and
        // timestamps stay null.
        cartaPorte.setIncluirContrato(rs.getBoolean("incluirContrato"));

        return cartaPorte;
    }

    @Override
    public CartaPorteDto mapRow(ResultSet rs, int rowNumber) {
        return mapCartaPorte(rs, rowNumber);
    }
}
