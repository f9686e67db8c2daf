/*
 * Reads address columns and persona columns from the same row, so the query must join the persona
 * to supply persona, rfc, paisresidencia and identificacionfiscal. A missing label throws
 * SQLException, which @SneakyThrows rethrows unchecked. Integer columns read 0 when null and text
 * columns stay null.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.DomicilioCartaPorteDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper para convertir filas de domicilio de tipo CartaPorte (con los datos de su persona) en
 * objetos DomicilioCartaPorteDto
 */
public class DomicilioCartaPorteMapper implements RowMapper<DomicilioCartaPorteDto> {

    @lombok.SneakyThrows
    @Override
    public DomicilioCartaPorteDto mapRow(ResultSet rs, int rowNum) {
        DomicilioCartaPorteDto dto = new DomicilioCartaPorteDto();
        dto.setId(rs.getInt("id"));
        dto.setPersonaId(rs.getInt("personaId"));
        dto.setPersona(rs.getString("persona"));
        dto.setRfc(rs.getString("rfc"));
        dto.setPaisResidencia(rs.getString("paisresidencia"));
        dto.setIdentificacionFiscal(rs.getString("identificacionfiscal"));

        // numero reads 0 when the column is null, so a zero here cannot be told apart from a
        // missing value.
        dto.setNumero(rs.getInt("numero"));
        dto.setCalle(rs.getString("calle"));
        dto.setExterior(rs.getString("exterior"));
        dto.setInterior(rs.getString("interior"));
        dto.setColonia(rs.getString("colonia"));
        dto.setLocalidad(rs.getString("localidad"));
        dto.setReferencia(rs.getString("referencia"));
        dto.setMunicipio(rs.getString("municipio"));
        dto.setEstado(rs.getString("estado"));
        dto.setPais(rs.getString("pais"));
        dto.setCodigoPostal(rs.getString("codigopostal"));
        return dto;
    }
}
