/*
 * Maps one row into a RelacionPolizaCompletaDto. The row ties a person (id, name, RFC) to a poliza
 * type, grouping, voucher type and accounting account, along with a debit-or-credit flag. Two
 * display fields are derived from values read earlier in the same call, so the order of the
 * setters matters.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaCompletaDto;
import com.belnovio.cofac.util.FormUtils;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RelacionPolizaCompletaRowMapper implements RowMapper<RelacionPolizaCompletaDto> {
    @SneakyThrows
    @Override
    public RelacionPolizaCompletaDto mapRow(ResultSet rs, int rowNum) {
        RelacionPolizaCompletaDto element = new RelacionPolizaCompletaDto();
        element.setId(rs.getInt("id"));
        element.setPersonaId(rs.getInt("personaId"));
        element.setPersona(rs.getString("persona"));
        element.setPersonaRfc(rs.getString("personaRfc"));

        element.setTipoPoliza(rs.getInt("tipoPoliza"));

        // This reads tipoPoliza back from the DTO, so it has to come after setTipoPoliza. A NULL
        // type arrives at the lookup as 0.
        element.setTipoPolizaStr(FormUtils.movementTypeName(element.getTipoPoliza()));

        element.setAgrupacion(rs.getString("agrupacion"));
        element.setTipoComprobante(rs.getString("tipoComprobante"));

        element.setDescripcion(rs.getString("descripcion"));
        element.setCargo(rs.getBoolean("cargo"));
        element.setCuentaContableId(rs.getInt("cuentaContableId"));
        element.setCuentaContable(rs.getString("cuentaContable"));
        element.setCuentaContableNombre(rs.getString("cuentaContableNombre"));
        element.setCuentaContableNaturaleza(rs.getString("cuentaContableNaturaleza"));
        element.setConcepto(rs.getString("concepto"));
        // This is derived from the cargo flag read above: true gives "Cargar" and false gives
        // "Abonar". A NULL cargo column reads as false, so it also gives "Abonar".
        element.setAccion(element.isCargo() ? "Cargar" : "Abonar");
        return element;
    }
}
