/*
 * Maps one polizapartida row into a PolizaPartida, reading the column labels projected in
 * PolizasContabilidadMigration.applyCompanyChanges.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import com.belnovio.common.util.CollectionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class PolizaPartidaRowMapper implements RowMapper<PolizaPartida> {

    final PolizasContabilidadMigration migration;

    PolizaPartidaRowMapper(PolizasContabilidadMigration migration) {
        this.migration = migration;
    }

    @Override
    public PolizaPartida mapRow(ResultSet rs, int i) throws SQLException {
        PolizaPartida row = new PolizaPartida(migration);
        row.id = rs.getInt("id");
        row.descripcion = rs.getString("descripcion");
        row.agrupacion = rs.getString("agrupacion");
        row.numeroMovimiento = rs.getInt("numeroMovimiento");
        // Here contabilidad still holds the text of the renamed comprobantes column; the parsed
        // integers are later looked up as ingreso or egreso ids.
        row.contabilidadIds = CollectionUtils.stringCommaToIntegerList(rs.getString("contabilidad"));
        row.polizaId = rs.getInt("polizaId");
        return row;
    }

}
