/*
 * Reads one row into a new DonatariaDto with the authorization number and date, the legend and the
 * active flag. mapRow delegates to mapDonataria for each row Spring hands it.
 */
package com.belnovio.cofac.mapper.donataria;

import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class DonatariaRowMapper implements RowMapper<DonatariaDto> {

    @SneakyThrows
    public DonatariaDto mapDonataria(ResultSet rs, int rowNumber) {
        DonatariaDto donataria = new DonatariaDto();

        donataria.setId(rs.getInt("id"));
        donataria.setNoAutorizacion(rs.getString("noAutorizacion"));
        donataria.setFechaAutorizacion(rs.getTimestamp("fechaAutorizacion"));
        donataria.setLeyenda(rs.getString("leyenda"));
        // A NULL activo reads as false, so an unset flag counts as inactive.
        donataria.setActivo(rs.getBoolean("activo"));

        return donataria;
    }

    @Override
    public DonatariaDto mapRow(ResultSet rs, int rowNumber) {
        return mapDonataria(rs, rowNumber);
    }
}
