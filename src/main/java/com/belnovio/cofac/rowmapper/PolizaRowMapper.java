/*
 * Maps one poliza header row into a PolizaDto. It reads exercise, period, date, type, number,
 * concept, debit and credit totals, payment method, and currency with its exchange rate. The
 * numeric type is also turned into display text through FormUtils.movementTypeName.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.util.FormUtils;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class PolizaRowMapper implements RowMapper<PolizaDto> {

    @SneakyThrows
    @Override
    public PolizaDto mapRow(ResultSet rs, int rowNum) {
        PolizaDto element = new PolizaDto();
        element.setId(rs.getInt("id"));
        element.setEjercicio(rs.getInt("ejercicio"));
        element.setPeriodo(rs.getInt("periodo"));
        element.setFecha(rs.getTimestamp("fecha"));
        element.setTipo(rs.getInt("tipo"));
        // This must follow setTipo because it reads that value back. A NULL tipo column becomes 0
        // before the lookup.
        element.setTipoString(FormUtils.movementTypeName(element.getTipo()));
        element.setNumero(rs.getInt("numero"));
        element.setConcepto(rs.getString("concepto"));
        // The totals come from the query rather than being summed here, and they stay null when
        // the column is NULL.
        element.setTotalCargo(rs.getBigDecimal("totalCargo"));
        element.setTotalAbono(rs.getBigDecimal("totalAbono"));
        element.setFechaModificacion(rs.getTimestamp("fechaModificacion"));

        element.setClaveMetodo(rs.getString("claveMetodo"));
        element.setDescripcionMetodo(rs.getString("descripcionMetodo"));

        element.setCodigoMoneda(rs.getString("codigoMoneda"));
        element.setDescripcionMoneda(rs.getString("descripcionMoneda"));
        element.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        return element;
    }
}
