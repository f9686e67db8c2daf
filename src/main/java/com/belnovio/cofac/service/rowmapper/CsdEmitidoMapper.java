/*
 * Maps each row to a CsdEmitidoDto with serie, a desde and hasta validity span, rfc and status. No
 * id column is read, and mapRow delegates to toDto.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.CsdEmitidoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CsdEmitidoMapper implements RowMapper<CsdEmitidoDto> {

    @SneakyThrows
    public CsdEmitidoDto toDto(ResultSet rs, int rowNum) {
        CsdEmitidoDto csd = new CsdEmitidoDto();
        csd.setSerie(rs.getString("serie"));
        // The timestamps are stored as java.sql.Timestamp without conversion, and a NULL stays
        // null.
        csd.setDesde(rs.getTimestamp("desde"));
        csd.setHasta(rs.getTimestamp("hasta"));
        csd.setRfc(rs.getString("rfc"));
        csd.setStatus(rs.getString("status"));
        return csd;
    }

    @Override
    public CsdEmitidoDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
