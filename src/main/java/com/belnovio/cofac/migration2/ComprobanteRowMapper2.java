/*
 * Maps each result-set row to a JSONObject of comprobante fields, reading lower-case column names
 * and storing them under camel-case keys. mapRow hands each row straight to toComprobante. The SQL
 * array column impuestos becomes a map from tax name to amount, decoded with the type map given to
 * the constructor.
 */
package com.belnovio.cofac.migration2;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

class ComprobanteRowMapper2 implements RowMapper<JSONObject> {

    /**
     * Passed to Array.getArray so that the driver returns each array element as an Object[] whose
     * first entry is a String and second a BigDecimal, as the casts in toComprobante require.
     */
    final Map typeMap;
    final ReceivedCfdiPoster owner;

    ComprobanteRowMapper2(ReceivedCfdiPoster owner, Map typeMap) {
        this.owner = owner;
        this.typeMap = typeMap;
    }

    /**
     * SneakyThrows lets SQLException escape unchecked, so neither this method nor mapRow declares
     * it.
     */
    @SneakyThrows
    public JSONObject toComprobante(ResultSet rs, int i) {
        JSONObject comprobante = new JSONObject();
        comprobante.put("id", rs.getInt("id"));
        comprobante.put("personaId", rs.getInt("personaId"));
        comprobante.put("persona", rs.getString("persona"));
        comprobante.put("modalidad", rs.getString("modalidad"));
        comprobante.put("fechaExpedicion", rs.getTimestamp("fechaexpedicion"));
        comprobante.put("fechaPago", rs.getTimestamp("fechapago"));
        comprobante.put("aplicaPara", rs.getString("aplicapara"));
        comprobante.put("deducible", rs.getString("deducible"));
        comprobante.put("serie", rs.getString("serie"));
        comprobante.put("folio", rs.getString("folio"));
        comprobante.put("formaPago", rs.getString("formapago"));
        comprobante.put("tipoComprobante", rs.getString("tipocomprobante"));
        comprobante.put("metodoPago", rs.getString("metodopago"));
        comprobante.put("moneda", rs.getString("moneda"));
        comprobante.put("tipoCambio", rs.getBigDecimal("tipocambio"));
        comprobante.put("subtotal", rs.getBigDecimal("subtotal"));
        comprobante.put("descuento", rs.getBigDecimal("descuento"));
        comprobante.put("total", rs.getBigDecimal("total"));
        comprobante.put("uuid", rs.getString("uuid"));
        // trimToNull turns a blank or whitespace-only value into null, and JSONObject.put with a
        // null value leaves the key out. The same holds for any other column that reads as SQL
        // NULL.
        comprobante.put("simplificado", StringUtils.trimToNull(rs.getString("simplificado")));
        Array impuestos = rs.getArray("impuestos");
        // A NULL impuestos column adds no impuestos key, rather than an empty map.
        if (impuestos != null) {
            Map map = new HashMap();
            Object[][] s = (Object[][]) impuestos.getArray(this.typeMap);
            for (Object[] impuesto : s) {
                // If a tax name appears twice, the later element's amount overwrites the earlier
                // one.
                map.put((String) impuesto[0], (BigDecimal) impuesto[1]);
            }
            comprobante.put("impuestos", map);
        }
        return comprobante;
    }

    @Override
    public JSONObject mapRow(ResultSet resultSet, int i) {
        return toComprobante(resultSet, i);
    }
}
