/*
 * Turns each row of a file query into an ArchivoDto, reading id, fecha, nombre, tamanio and
 * contenido by column label.
 */
package com.belnovio.cofac.mapper.common;

import com.belnovio.cofac.dto.common.ArchivoDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ArchivoRowMapper implements RowMapper<ArchivoDto> {

    @Override
    public ArchivoDto mapRow(ResultSet rs, int rowNum) throws SQLException {
        ArchivoDto archivo = new ArchivoDto();
        archivo.setId(rs.getInt("id"));
        archivo.setFecha(rs.getTimestamp("fecha"));
        archivo.setNombre(rs.getString("nombre"));
        archivo.setTamanio(rs.getInt("tamanio"));
        // getBytes holds the whole content in memory; SQL NULL gives null, while a NULL id or
        // tamanio becomes 0.
        archivo.setContenido(rs.getBytes("contenido"));
        return archivo;
    }
}
