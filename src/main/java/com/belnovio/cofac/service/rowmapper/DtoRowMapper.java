/*
 * Copies a row for a tax authority certificate into a CertificadoSatDto. The columns are those of
 * the provider certificate mapper plus unstructuredName, and mapRow just calls toDto.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.CertificadoSatDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * A certificate of the tax authority, found by its unstructured name; its .cer file is the archivo row archivoCerId.
 */
public class DtoRowMapper implements RowMapper<CertificadoSatDto> {

    @SneakyThrows
    public CertificadoSatDto toDto(ResultSet rs, int rowNum) {
        CertificadoSatDto dto = new CertificadoSatDto();
        dto.setSerie(rs.getString("serie"));
        dto.setAsunto(rs.getString("asunto"));
        dto.setEmisor(rs.getString("emisor"));
        // getTimestamp keeps the time of day and returns null for a NULL column, so either bound
        // of the validity window may be null.
        dto.setDesde(rs.getTimestamp("desde"));
        dto.setHasta(rs.getTimestamp("hasta"));
        dto.setUnstructuredName(rs.getString("unstructuredName"));
        // A NULL archivoCerId reads as 0 through getInt.
        dto.setArchivoCerId(rs.getInt("archivoCerId"));
        return dto;
    }

    @Override
    public CertificadoSatDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
