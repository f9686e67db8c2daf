/*
 * Maps one journal-entry line into a PolizaMovimientoDto with its account code, name and nature,
 * its debit and credit amounts, and the id of its poliza. It reads the same line columns as the
 * consulta variant but not the poliza header columns, and it derives no type name.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class PolizaMovimientoRowMapper implements RowMapper<PolizaMovimientoDto> {

    @SneakyThrows
    @Override
    public PolizaMovimientoDto mapRow(ResultSet rs, int rowNum) {
        PolizaMovimientoDto element = new PolizaMovimientoDto();
        element.setId(rs.getInt("id"));
        element.setNumero(rs.getInt("numero"));
        element.setCuentaContableId(rs.getInt("cuentaContableId"));
        element.setCuentaContable(rs.getString("cuentaContable"));
        element.setCuentaContableNombre(rs.getString("cuentaContableNombre"));
        element.setCuentaContableNaturaleza(rs.getString("cuentaContableNaturaleza"));
        // The amounts stay null for SQL NULL, whereas a NULL polizaId reads as 0.
        element.setCargo(rs.getBigDecimal("cargo"));
        element.setAbono(rs.getBigDecimal("abono"));
        element.setReferencia(rs.getString("referencia"));
        element.setConcepto(rs.getString("concepto"));
        element.setPolizaId(rs.getInt("polizaId"));
        element.setContabilidad(rs.getString("contabilidad"));
        return element;
    }
}
