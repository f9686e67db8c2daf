/*
 * Maps one certificate row into a new CertificadoPersonaDto: desde and hasta come as Timestamps
 * and stay null when null, while a null id column reads 0. No certificate id is read, and a
 * missing label's SQLException is rethrown unchecked.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.CertificadoPersonaDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

/**
 * Mapper para convertir filas de certificadopersona en objetos CertificadoPersonaDto
 */
public class CertificadoPersonaRowMapper implements RowMapper<CertificadoPersonaDto> {

    @lombok.SneakyThrows
    @Override
    public CertificadoPersonaDto mapRow(ResultSet rs, int rowNum) {
        CertificadoPersonaDto dto = new CertificadoPersonaDto();
        dto.setSerie(rs.getString("serie"));
        dto.setDesde(rs.getTimestamp("desde"));
        dto.setHasta(rs.getTimestamp("hasta"));
        dto.setArchivoCerId(rs.getInt("archivoCerId"));
        dto.setPersonaId(rs.getInt("personaId"));
        return dto;
    }
}
