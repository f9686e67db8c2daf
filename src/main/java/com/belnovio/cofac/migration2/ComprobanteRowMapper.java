/*
 * Turns each row of a comprobante query into an org.json JSONObject as a Spring RowMapper. mapRow
 * hands off to toJson, which copies named columns under camel-case keys and folds the impuestos
 * SQL array into a name-to-amount map, using the type map given at construction.
 */
package com.belnovio.cofac.migration2;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

class ComprobanteRowMapper implements RowMapper<JSONObject> {
    /**
     * Passed to Array.getArray so the driver can map the SQL type of each impuestos element to a
     * Java class; toJson then casts the result to Object[][].
     */
    final Map typeMap;
    final IngresoPoster config;

    ComprobanteRowMapper(IngresoPoster config, Map typeMap) {
        this.config = config;
        this.typeMap = typeMap;
    }

    public JSONObject toJson(ResultSet rs, int rowNum) {
        try {
            // org.json removes a key when put gets null, so a NULL string, timestamp or decimal
            // leaves its key absent, while getInt turns a NULL id into 0.
            JSONObject jo = new JSONObject();
            jo.put("id", rs.getInt("id"));
            jo.put("personaId", rs.getInt("personaId"));
            jo.put("persona", rs.getString("persona"));
            jo.put("modalidad", rs.getString("modalidad"));
            jo.put("categoria", rs.getString("categoria"));
            jo.put("fechaExpedicion", rs.getTimestamp("fechaexpedicion"));
            jo.put("fechaPago", rs.getTimestamp("fechapago"));
            jo.put("aplicaPara", rs.getString("aplicapara"));
            jo.put("acumulable", rs.getString("acumulable"));
            jo.put("serie", rs.getString("serie"));
            jo.put("folio", rs.getString("folio"));
            jo.put("formaPago", rs.getString("formapago"));
            jo.put("tipoComprobante", rs.getString("tipocomprobante"));
            jo.put("metodoPago", rs.getString("metodopago"));
            jo.put("moneda", rs.getString("moneda"));
            jo.put("tipoCambio", rs.getBigDecimal("tipocambio"));
            jo.put("subtotal", rs.getBigDecimal("subtotal"));
            jo.put("descuento", rs.getBigDecimal("descuento"));
            jo.put("total", rs.getBigDecimal("total"));
            jo.put("uuid", rs.getString("uuid"));
            // trimToNull turns blank text into null, so blank values are also left out of the
            // JSON.
            jo.put("simplificado", StringUtils.trimToNull(rs.getString("simplificado")));
            jo.put("extra", StringUtils.trimToNull(rs.getString("extra")));
            jo.put("nominaFechaInicialPago", rs.getTimestamp("nominaFechaInicialPago"));
            jo.put("nominaFechaFinalPago", rs.getTimestamp("nominaFechaFinalPago"));
            jo.put("nominaFechaPago", rs.getTimestamp("nominaFechaPago"));

            Array a = rs.getArray("impuestos");
            if (a != null) {
                // Each element is read as a pair: a String name, then a BigDecimal amount. A
                // repeated name keeps the later amount, so ("A", 16.00) followed by ("A", 8.00)
                // ends as A=8.00.
                Object[][] arr = (Object[][]) a.getArray(this.typeMap);
                Map map = new HashMap();
                for (Object[] ar : arr) {
                    map.put((String) ar[0], (BigDecimal) ar[1]);
                }
                jo.put("impuestos", map);
            }
            return jo;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public JSONObject mapRow(ResultSet rs, int rowNum) {
        return toJson(rs, rowNum);
    }

    // Rethrows any throwable without wrapping it, bypassing checked exception rules
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
