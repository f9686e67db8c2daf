/*
 * Builds one FoliosCfdEmitidoDto per result row from the labels rfc, noAprobacion, anoAprobacion,
 * serie, folioInicial and folioFinal. mapRow forwards to toDto, so callers can use either one.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.FoliosCfdEmitidoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * A range of approved CFD folios of an issuer RFC.
 */
public class CfdFolioRowMapper implements RowMapper<FoliosCfdEmitidoDto> {

    @SneakyThrows
    public FoliosCfdEmitidoDto toDto(ResultSet rs, int rowNum) {
        FoliosCfdEmitidoDto dto = new FoliosCfdEmitidoDto();
        dto.setRfc(rs.getString("rfc"));
        // The numeric columns go through getInt, which gives 0 for a SQL NULL instead of failing.
        dto.setNoAprobacion(rs.getInt("noAprobacion"));
        dto.setAnoAprobacion(rs.getInt("anoAprobacion"));
        dto.setSerie(rs.getString("serie"));
        // folioInicial and folioFinal are copied as read; nothing here compares them.
        dto.setFolioInicial(rs.getInt("folioInicial"));
        dto.setFolioFinal(rs.getInt("folioFinal"));
        return dto;
    }

    @Override
    public FoliosCfdEmitidoDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
