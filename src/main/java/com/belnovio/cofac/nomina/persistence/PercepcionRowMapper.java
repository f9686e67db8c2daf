/*
 * Builds one PercepcionConsultaDto per row from the first five columns by position, so the select
 * feeding it must list employee id, SAT key, taxed amount, exempt amount and payment date in that
 * order.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class PercepcionRowMapper implements RowMapper<PercepcionConsultaDto> {

    final AnnualPayrollCalculator dao;

    PercepcionRowMapper(AnnualPayrollCalculator dao) {
        this.dao = dao;
    }

    @Override
    public PercepcionConsultaDto mapRow(ResultSet rs, int rowNum) throws SQLException {
        PercepcionConsultaDto dto = new PercepcionConsultaDto();
        dto.setEmpleadoId(rs.getInt(1));
        dto.setSatClave(rs.getString(2));
        dto.setImporteGravado(rs.getBigDecimal(3));
        dto.setImporteExento(rs.getBigDecimal(4));
        // The payment date goes through the calculator's toLocalDate2 conversion.
        dto.setNominaFechaPago(dao.toLocalDate2(rs.getDate(5)));
        return dto;
    }
}
