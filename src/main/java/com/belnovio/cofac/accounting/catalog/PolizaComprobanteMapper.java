/*
 * Fills a PolizaComprobanteDto from each result row by column name, trimming the serie value;
 * mapRow delegates to mapear, and any SQLException escapes unchecked through SneakyThrows.
 */
package com.belnovio.cofac.accounting.catalog;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaComprobanteDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

class PolizaComprobanteMapper implements RowMapper<PolizaComprobanteDto> {
    final ElectronicAccountingService fuente;

    PolizaComprobanteMapper(ElectronicAccountingService fuente) {
        this.fuente = fuente;
    }

    @SneakyThrows
    public PolizaComprobanteDto mapear(final ResultSet rs, final int rowNum) {
        PolizaComprobanteDto dto = new PolizaComprobanteDto();
        dto.setId(rs.getInt("id"));
        // The compId column feeds the DTO's xmlId.
        dto.setXmlId(rs.getInt("compId"));
        dto.setModalidad(rs.getString("modalidad"));
        // trimToNull turns a blank or whitespace-only serie into null and padded text such as " A
        // " into "A".
        dto.setSerieFolio(StringUtils.trimToNull(rs.getString("serie")));
        // The folio column goes into the status property.
        dto.setStatus(rs.getString("folio"));
        dto.setUuid(rs.getString("uuid"));
        dto.setTotal(rs.getBigDecimal("total"));
        dto.setPersonaRfc(rs.getString("personaRfc"));
        return dto;
    }

    @Override
    public PolizaComprobanteDto mapRow(final ResultSet rs, final int rowNum) {
        return mapear(rs, rowNum);
    }
}
