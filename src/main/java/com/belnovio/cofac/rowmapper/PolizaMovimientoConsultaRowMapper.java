/*
 * Maps one row of a journal-entry line query into a PolizaMovimientoConsultaDto. The row also
 * carries its parent poliza header: exercise, period, date, type, number and concept. The poliza
 * type number is turned into display text through FormUtils, so this mapper needs that helper as
 * well as the row.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.util.FormUtils;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class PolizaMovimientoConsultaRowMapper implements RowMapper<PolizaMovimientoConsultaDto> {

    @SneakyThrows
    @Override
    public PolizaMovimientoConsultaDto mapRow(ResultSet rs, int rowNum) {
        PolizaMovimientoConsultaDto element = new PolizaMovimientoConsultaDto();
        element.setId(rs.getInt("id"));
        element.setNumero(rs.getInt("numero"));
        element.setCuentaContableId(rs.getInt("cuentaContableId"));
        element.setCuentaContable(rs.getString("cuentaContable"));
        element.setCuentaContableNombre(rs.getString("cuentaContableNombre"));
        element.setCuentaContableNaturaleza(rs.getString("cuentaContableNaturaleza"));
        // cargo and abono come in as separate BigDecimal amounts and are null when the column is
        // NULL.
        element.setCargo(rs.getBigDecimal("cargo"));
        element.setAbono(rs.getBigDecimal("abono"));
        element.setReferencia(rs.getString("referencia"));
        element.setConcepto(rs.getString("concepto"));
        element.setContabilidad(rs.getString("contabilidad"));

        element.setPolizaId(rs.getInt("polizaId"));
        element.setPolizaEjercicio(rs.getInt("polizaEjercicio"));
        element.setPolizaPeriodo(rs.getInt("polizaPeriodo"));
        element.setPolizaFecha(rs.getTimestamp("polizaFecha"));
        element.setPolizaTipo(rs.getInt("polizaTipo"));
        // This reads the type back from the DTO, so it must come after setPolizaTipo. A NULL type
        // reaches movementTypeName as 0.
        element.setPolizaTipoString(FormUtils.movementTypeName(element.getPolizaTipo()));
        element.setPolizaNumero(rs.getInt("polizaNumero"));
        element.setPolizaConcepto(rs.getString("polizaConcepto"));
        return element;
    }
}
