/*
 * Maps one row into a RelacionPolizaSimpleDto with a person id, a description, a debit flag, and
 * the account with its concept. It is the reduced form of the complete relation mapper, with no
 * person text, poliza type, grouping or derived action.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RelacionPolizaSimpleRowMapper implements RowMapper<RelacionPolizaSimpleDto> {
    @SneakyThrows
    @Override
    public RelacionPolizaSimpleDto mapRow(ResultSet rs, int rowNum) {
        RelacionPolizaSimpleDto element = new RelacionPolizaSimpleDto();
        element.setId(rs.getInt("id"));
        element.setPersonaId(rs.getInt("personaId"));
        element.setDescripcion(rs.getString("descripcion"));
        // getBoolean turns a NULL cargo into false.
        element.setCargo(rs.getBoolean("cargo"));
        element.setCuentaContableId(rs.getInt("cuentaContableId"));
        element.setCuentaContable(rs.getString("cuentaContable"));
        element.setCuentaContableNombre(rs.getString("cuentaContableNombre"));
        element.setCuentaContableNaturaleza(rs.getString("cuentaContableNaturaleza"));
        element.setConcepto(rs.getString("concepto"));
        return element;
    }
}
