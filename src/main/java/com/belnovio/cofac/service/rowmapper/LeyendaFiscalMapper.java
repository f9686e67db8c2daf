/*
 * Turns one fiscal legend row into a LeyendaFiscalDto; mapRow forwards to toDto.
 */
package com.belnovio.cofac.service.rowmapper;

import com.belnovio.cofac.dto.global.LeyendaFiscalDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * A fiscal legend: the tax provision, the rule and the text printed on the CFDI.
 */
public class LeyendaFiscalMapper implements RowMapper<LeyendaFiscalDto> {

    @SneakyThrows
    public LeyendaFiscalDto toDto(ResultSet rs, int rowNum) {
        LeyendaFiscalDto dto = new LeyendaFiscalDto();
        dto.setId(rs.getInt("id"));
        // The labels are read in lower case, disposicionfiscal and textoleyenda, while the setters
        // use camel case. The query has to expose these labels.
        dto.setDisposicionFiscal(rs.getString("disposicionfiscal"));
        dto.setNorma(rs.getString("norma"));
        dto.setTextoLeyenda(rs.getString("textoleyenda"));
        return dto;
    }

    @Override
    public LeyendaFiscalDto mapRow(ResultSet rs, int rowNum) {
        return toDto(rs, rowNum);
    }
}
