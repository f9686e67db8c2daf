/*
 * Builds one PercepcionConsultaDto per result row, reading five columns by position in a fixed
 * order: employee id, satClave, importeGravado, importeExento and nominaFechaPago.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

class PerceptionRowMapper implements RowMapper<PercepcionConsultaDto> {
    // DAO instance that created this mapper
    final PerceptionQueryDao dao;

    PerceptionRowMapper(PerceptionQueryDao dao) {
        this.dao = dao;
    }

    @SneakyThrows
    public PercepcionConsultaDto extractRow(ResultSet rs, int rowNum) {
        final PercepcionConsultaDto dto = new PercepcionConsultaDto();
        // Position matters, so reordering the query's select list shifts every field. A NULL
        // employee id reads as 0, while NULL amounts stay null.
        dto.setEmpleadoId(rs.getInt(1));
        dto.setSatClave(rs.getString(2));
        dto.setImporteGravado(rs.getBigDecimal(3));
        dto.setImporteExento(rs.getBigDecimal(4));
        dto.setNominaFechaPago(rs.getTimestamp(5));
        return dto;
    }

    @Override
    public PercepcionConsultaDto mapRow(ResultSet rs, int rowNum) {
        return this.extractRow(rs, rowNum);
    }
}
