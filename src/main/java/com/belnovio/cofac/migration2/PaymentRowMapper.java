/*
 * Maps one payment result row into a JSONObject, keeping the selected column labels as keys. The
 * row must expose every label read here, or getInt, getBigDecimal or getString throws
 * SQLException.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

class PaymentRowMapper implements RowMapper<JSONObject> {
    @Override
    public JSONObject mapRow(ResultSet rs, int rowNum) throws SQLException {
        final JSONObject result = new JSONObject();
        // getInt returns 0 for SQL NULL, so a missing id such as cuentaemisorId arrives as 0
        // rather than as an absent key. By contrast, org.json's put drops the key when the value
        // is null. A null decimal, string or timestamp therefore leaves its key out of the object.
        result.put("ingresoId", rs.getInt("ingresoId"));
        result.put("parcialidad", rs.getInt("parcialidad"));
        result.put("saldoanterior", rs.getBigDecimal("saldoanterior"));
        result.put("importepagado", rs.getBigDecimal("importepagado"));
        result.put("saldoinsoluto", rs.getBigDecimal("saldoinsoluto"));
        result.put("pagoIngresoId", rs.getInt("pagoIngresoId"));
        result.put("pagoId", rs.getInt("pagoId"));
        result.put("fechapago", rs.getTimestamp("fechapago"));
        result.put("formapago", rs.getString("formapago"));
        result.put("moneda", rs.getString("moneda"));
        result.put("tipocambio", rs.getBigDecimal("tipocambio"));
        result.put("monto", rs.getBigDecimal("monto"));
        result.put("numerooperacion", rs.getString("numerooperacion"));
        result.put("cuentaemisorId", rs.getInt("cuentaemisorId"));
        result.put("cuentareceptorId", rs.getInt("cuentareceptorId"));
        result.put("tipocadena", rs.getString("tipocadena"));
        result.put("certificadopago", rs.getString("certificadopago"));
        result.put("cadenapago", rs.getString("cadenapago"));
        result.put("sellopago", rs.getString("sellopago"));
        return result;
    }
}
