/*
 * Turns each row of a payment-complement query into a JSONObject that copies nineteen columns
 * under their own names as ints, BigDecimals, a Timestamp and strings. Spring's JDBC support calls
 * mapRow once per row, which hands the row to toPaymentJson; that method reads only the current
 * cursor row and keeps no state between rows.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

  class PaymentComplementRowMapper implements RowMapper<JSONObject> {
    // Instance that created this mapper
    final ReceivedCfdiPoster owner;

    PaymentComplementRowMapper(ReceivedCfdiPoster owner) {
      this.owner = owner;
    }

    /**
     * SneakyThrows lets an SQLException from any getter escape undeclared, so a misnamed column
     * aborts the row rather than producing a partial object.
     */
    @SneakyThrows
    public JSONObject toPaymentJson(ResultSet rs, int rowNum) {
      var paymentRowObject = new JSONObject();
      // getInt returns 0 for SQL NULL, so a NULL id and an id of 0 look identical in the JSON;
      // this holds for every integer key here.
      paymentRowObject.put("egresoId", rs.getInt("egresoId"));
      paymentRowObject.put("parcialidad", rs.getInt("parcialidad"));
      // A NULL decimal comes back as null, and org.json's put drops the key instead of storing it,
      // so saldoanterior may be absent.
      paymentRowObject.put("saldoanterior", rs.getBigDecimal("saldoanterior"));
      paymentRowObject.put("importepagado", rs.getBigDecimal("importepagado"));
      paymentRowObject.put("saldoinsoluto", rs.getBigDecimal("saldoinsoluto"));
      paymentRowObject.put("pagoEgresoId", rs.getInt("pagoEgresoId"));
      paymentRowObject.put("pagoId", rs.getInt("pagoId"));
      // The Timestamp is stored as an object, not as text; a NULL date likewise leaves fechapago
      // out of the result.
      paymentRowObject.put("fechapago", rs.getTimestamp("fechapago"));
      paymentRowObject.put("formapago", rs.getString("formapago"));
      paymentRowObject.put("moneda", rs.getString("moneda"));
      paymentRowObject.put("tipocambio", rs.getBigDecimal("tipocambio"));
      paymentRowObject.put("monto", rs.getBigDecimal("monto"));
      paymentRowObject.put("numerooperacion", rs.getString("numerooperacion"));
      paymentRowObject.put("cuentaemisorId", rs.getInt("cuentaemisorId"));
      paymentRowObject.put("cuentareceptorId", rs.getInt("cuentareceptorId"));
      paymentRowObject.put("tipocadena", rs.getString("tipocadena"));
      paymentRowObject.put("certificadopago", rs.getString("certificadopago"));
      paymentRowObject.put("cadenapago", rs.getString("cadenapago"));
      paymentRowObject.put("sellopago", rs.getString("sellopago"));
      return paymentRowObject;
    }

    @Override
    public JSONObject mapRow(ResultSet rs, int rowNum) {
      return toPaymentJson(rs, rowNum);
    }
  }
