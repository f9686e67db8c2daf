/*
 * Turns one row of an inmueble query into an InmuebleDto. Spring's JdbcTemplate calls mapRow once
 * per row with the cursor already positioned, and mapRow forwards to mapInmueble, which reads each
 * column by its label.
 */
package com.belnovio.cofac.mapper.inmueble;

import com.belnovio.cofac.dto.empresa.cfdi.arrendamiento.InmuebleDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

import org.springframework.jdbc.core.RowMapper;

public class InmuebleRowMapper implements RowMapper<InmuebleDto> {

    @SneakyThrows
    public InmuebleDto mapInmueble(ResultSet rs, int row){
        InmuebleDto inmuebleDto = new InmuebleDto();
        inmuebleDto.setId(rs.getInt("id"));
        inmuebleDto.setDomicilio(rs.getString("domicilio"));
        inmuebleDto.setCiudad(rs.getString("ciudad"));
        inmuebleDto.setEstado(rs.getString("estado"));
        inmuebleDto.setCodigoPostal(rs.getString("codigoPostal"));
        inmuebleDto.setPredial(rs.getString("predial"));
        inmuebleDto.setRenta(rs.getBigDecimal("renta"));
        // getBoolean returns false for SQL NULL, so a NULL deshabilitado maps to false. Likewise
        // getInt turns a NULL id into 0, while the string and renta columns stay null.
        inmuebleDto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        return inmuebleDto;
    }

    @Override
    public InmuebleDto mapRow(ResultSet rs, int rowNum){
        return mapInmueble(rs, rowNum);
    }
}
