/*
 * Spring calls mapRow once per row and collects one JSONObject per row, always under the same four
 * keys, whatever the column labels are.
 */
package com.belnovio.cofac.migration2;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;
import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a payroll perception or deduction row to the JSON that IngresoPoster reads: columns are
 * read by position, so the query must project satclave, importegravado, importeexento and the
 * ingreso id, in that order.
 */
class PartidaRowMapper implements RowMapper<JSONObject> {
    final IngresoPoster owner;

    PartidaRowMapper(IngresoPoster owner) {
        this.owner = owner;
    }

    @Override
    public JSONObject mapRow(ResultSet rs, int rowNum) throws SQLException {
        final JSONObject result = new JSONObject();
        result.put("satClave", rs.getString(1));
        // org.json's put removes the key when the value is null, so a NULL amount leaves
        // importeGravado or importeExento absent rather than set to null.
        result.put("importeGravado", rs.getBigDecimal(2));
        result.put("importeExento", rs.getBigDecimal(3));
        // getInt yields 0 for a NULL ingreso id.
        result.put("ingresoId", rs.getInt(4));
        return result;
    }
}
