/*
 * Turns one row of a deduction query into a DeduccionConsultaDto, reading columns by position and
 * converting the payment date through the owning AnnualPayrollCalculator.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class DeduccionConsultaRowMapper implements RowMapper<DeduccionConsultaDto> {

    final AnnualPayrollCalculator parent;

    DeduccionConsultaRowMapper(AnnualPayrollCalculator parent) {
        this.parent = parent;
    }

    /**
     * Columns are read by index 1 to 5: employee id, SAT key, taxed amount, exempt amount and
     * payment date, so the query's select order must match this order.
     */
    public DeduccionConsultaDto mapDeduccion(ResultSet rs, int rowNum) {
        try {
            DeduccionConsultaDto dto = new DeduccionConsultaDto();
            dto.setEmpleadoId(rs.getInt(1));
            dto.setSatClave(rs.getString(2));
            dto.setImporteGravado(rs.getBigDecimal(3));
            dto.setImporteExento(rs.getBigDecimal(4));
            dto.setNominaFechaPago(parent.toLocalDate2(rs.getDate(5)));
            return dto;
        } catch (Throwable t) {
            // Any failure, SQLException included, leaves unchanged through rethrowUnchecked; the
            // leading throw tells the compiler that this branch ends.
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public DeduccionConsultaDto mapRow(ResultSet rs, int rowNum) {
        return mapDeduccion(rs, rowNum);
    }

    // Rethrows any throwable as is, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
