/*
 * Maps a tax row into an Object array of id, siglas, tipo and valor, whose positions must match
 * the casts in PolizasContabilidadMigration.cargarImpuestos.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class ImpuestoRowMapper implements RowMapper<Object[]> {
    
    final PolizasContabilidadMigration migration;

    ImpuestoRowMapper(PolizasContabilidadMigration migration) {
        this.migration = migration;
    }

    @Override
    public Object[] mapRow(ResultSet rs, int i) throws SQLException {
        return new Object[] {
            rs.getInt("id"),
            rs.getString("sig"),
            rs.getString("tip"),
            rs.getBigDecimal("val"),
        };
    }

}
