/*
 * Turns one row of the comprobante query built in PolizasContabilidadMigration.cargarComprobantes
 * into a ComprobanteRow, reading each column by the alias that query assigns.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.common.util.NumericUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

class ComprobanteRowMapper implements RowMapper<ComprobanteRow> {

    final PolizasContabilidadMigration migration;

    ComprobanteRowMapper(PolizasContabilidadMigration migration) {
        this.migration = migration;
    }

    @Override
    public ComprobanteRow mapRow(ResultSet rs, int i) throws SQLException {
        ComprobanteRow row = new ComprobanteRow(migration);
        row.id = rs.getInt("id");
        // Each part is trimmed and a null becomes empty before joining, so serie " A " with folio
        // "102" gives "A102", and two nulls give an empty string.
        row.serieFolio = StringUtils.trimToEmpty(rs.getString("serie")) + StringUtils.trimToEmpty(rs.getString("folio"));
        row.subtotal = rs.getBigDecimal("sub");
        // Only descuento goes through safeBg; subtotal and total stay null when the column is SQL
        // NULL, which is what getBigDecimal returns for it.
        row.descuento = NumericUtils.safeBg(rs.getBigDecimal("des"));
        row.total = rs.getBigDecimal("tot");
        // getInt returns 0 for SQL NULL, so a poliza that the left join did not find shows up as
        // id 0.
        row.polizaDiarioId = rs.getInt("pdId");
        row.polizaDiarioEjercicio = rs.getInt("pdEj");
        row.polizaDiarioPeriodo = rs.getInt("pdPe");
        row.polizaDiarioNumero = rs.getInt("pdNu");
        row.polizaIngresoId = rs.getInt("piId");
        row.polizaIngresoEjercicio = rs.getInt("piEj");
        row.polizaIngresoPeriodo = rs.getInt("piPe");
        row.polizaIngresoNumero = rs.getInt("piNu");
        row.polizaEgresoId = rs.getInt("peId");
        row.polizaEgresoEjercicio = rs.getInt("peEj");
        row.polizaEgresoPeriodo = rs.getInt("pePe");
        row.polizaEgresoNumero = rs.getInt("peNu");
        // Starts empty because cargarComprobantes writes the importes into it after mapping.
        row.importes = new HashMap<>();
        return row;
    }

}
