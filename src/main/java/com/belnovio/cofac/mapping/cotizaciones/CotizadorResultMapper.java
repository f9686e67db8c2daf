/*
 * Copies one row into a new CotizadorDto by column label. The query must select every label read
 * here, or the SQLException is rethrown unchecked by @SneakyThrows. A null deshabilitado reads
 * false, and a null id reads 0.
 */
package com.belnovio.cofac.mapping.cotizaciones;

import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper para convertir filas de cotizador (con el archivo de su firma) en objetos CotizadorDto
 */
public class CotizadorResultMapper implements RowMapper<CotizadorDto> {

    @lombok.SneakyThrows
    @Override
    public CotizadorDto mapRow(ResultSet rs, int rowNum) {
        CotizadorDto dto = new CotizadorDto();
        dto.setId(rs.getInt("id"));
        dto.setNombre(rs.getString("nombre"));
        dto.setCorreo(rs.getString("correo"));
        dto.setTelefono(rs.getString("telefono"));
        dto.setDeshabilitado(rs.getBoolean("deshabilitado"));
        // firmaId reads 0 and firma null when the cotizador has no signature file.
        dto.setFirmaId(rs.getInt("firmaId"));
        dto.setFirma(rs.getString("firma"));
        return dto;
    }
}
