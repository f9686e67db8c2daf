/*
 * Fills an Articulo69Dto from the current row by column label: id as an int and the fifteen other
 * columns as strings, taken as stored with no parsing. mapRow only delegates, so toDto can be
 * called directly on a ResultSet already positioned on a row.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.Articulo69Dto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads a row of the tax authority's article 69 list (table articulo69).
 */
public class Articulo69RowMapper implements RowMapper<Articulo69Dto> {

    @SneakyThrows
    public Articulo69Dto toDto(ResultSet rs, int rowNum) {
        Articulo69Dto dto = new Articulo69Dto();
        // getInt gives 0 for a NULL id, while a NULL text column stays null.
        dto.setId(rs.getInt("id"));
        dto.setRfc(rs.getString("rfc"));
        dto.setNombre(rs.getString("nombre"));
        dto.setSituacion(rs.getString("situacion"));
        dto.setNumeroFechaOficioGlobalPresuncion(rs.getString("numerofechaoficioglobalpresuncion"));
        dto.setPublicacionSatPresuntos(rs.getString("publicacionsatpresuntos"));
        dto.setPublicacionDofPresuntos(rs.getString("publicaciondofpresuntos"));
        dto.setNumeroFechaOficioGlobalDesvirtuados(rs.getString("numerofechaoficioglobaldesvirtuados"));
        dto.setPublicacionSatDesvirtuados(rs.getString("publicacionsatdesvirtuados"));
        dto.setPublicacionDofDesvirtuados(rs.getString("publicaciondofdesvirtuados"));
        dto.setNumeroFechaOficioGlobalDefinitivos(rs.getString("numerofechaoficioglobaldefinitivos"));
        dto.setPublicacionSatDefinitivos(rs.getString("publicacionsatdefinitivos"));
        dto.setPublicacionDofDefinitivos(rs.getString("publicaciondofdefinitivos"));
        dto.setNumeroFechaOficioGlobalSentenciaFavorable(rs.getString("numerofechaoficioglobalsentenciafavorable"));
        dto.setPublicacionSatSentenciaFavorable(rs.getString("publicacionsatsentenciafavorable"));
        dto.setPublicacionDofSentenciaFavorable(rs.getString("publicaciondofsentenciafavorable"));
        return dto;
    }

    @Override
    public Articulo69Dto mapRow(ResultSet rs, int rowNum) {
        // mapRow adds nothing to toDto, so a change to the columns belongs in toDto.
        return toDto(rs, rowNum);
    }
}
