/*
 * Turns one JDBC result row into a CertificadoPacDto by reading fixed column labels. mapRow only
 * forwards to toDto, so any query that uses this mapper must select serie, asunto, emisor, desde,
 * hasta and archivoCerId.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.CertificadoPacDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * A certificate of the stamping provider; its .cer file is the archivo row archivoCerId.
 */
public class CertificadoPacRowMapper implements RowMapper<CertificadoPacDto> {

    /**
     * SneakyThrows lets a SQLException from a missing label or a wrong type escape unchecked, out
     * through the JdbcTemplate call.
     */
    @SneakyThrows
    public CertificadoPacDto toDto(ResultSet rs, int rowNum) {
        CertificadoPacDto dto = new CertificadoPacDto();
        dto.setSerie(rs.getString("serie"));
        dto.setAsunto(rs.getString("asunto"));
        dto.setEmisor(rs.getString("emisor"));
        dto.setDesde(rs.getTimestamp("desde"));
        dto.setHasta(rs.getTimestamp("hasta"));
        // getInt returns 0 for a SQL NULL, so a row with no file reads as archivoCerId 0.
        dto.setArchivoCerId(rs.getInt("archivoCerId"));
        return dto;
    }

    @Override
    public CertificadoPacDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
