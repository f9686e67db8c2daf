/*
 * Maps one chart-of-accounts row into a CuentaContableDto, including the parent account's id, code
 * and name. It also adds a copy of the account code with its dashes removed.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class CuentaContableRowMapper implements RowMapper<CuentaContableDto> {

    @SneakyThrows
    @Override
    public CuentaContableDto mapRow(ResultSet rs, int rowNum) {
        CuentaContableDto element = new CuentaContableDto();
        element.setId(rs.getInt("id"));
        element.setCuenta(rs.getString("cuenta"));
        element.setNombre(rs.getString("nombre"));
        element.setNivel(rs.getInt("nivel"));
        element.setNaturaleza(rs.getString("naturaleza"));
        element.setTipo(rs.getString("tipo"));
        // getBoolean reads SQL NULL as false, so mayor, inactiva and afectable are false when
        // their columns are empty.
        element.setMayor(rs.getBoolean("mayor"));
        element.setRegistro(rs.getTimestamp("registro"));
        element.setInactiva(rs.getBoolean("inactiva"));
        element.setCodigoAgrupador(rs.getString("codigoAgrupador"));
        element.setCodigoAgrupadorNombre(rs.getString("codigoAgrupadorNombre"));

        // An account with no parent reads subcuentaDeId as 0, while the parent code and name stay
        // null.
        element.setSubcuentaDeId(rs.getInt("subcuentaDeId"));
        element.setSubcuentaDeCuenta(rs.getString("subcuentaDeCuenta"));
        element.setSubcuentaDeNombre(rs.getString("subcuentaDeNombre"));
        element.setAfectable(rs.getBoolean("afectable"));
        // This must run after setCuenta because it reads the code back. The commons-lang replace
        // returns null for a null code, and it turns "101-01-001" into "10101001".
        element.setCuentaSinGuiones(StringUtils.replace(element.getCuenta(), "-", ""));
        return element;
    }
}
