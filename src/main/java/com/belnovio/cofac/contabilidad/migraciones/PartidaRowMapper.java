/*
 * Maps a partida row into an Object array of id, descripcion and importe, in the order that
 * cargarPartidas reads back with casts to Integer, String and BigDecimal.
 */
package com.belnovio.cofac.contabilidad.migraciones;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class PartidaRowMapper implements RowMapper<Object[]> {
    
    final PolizasContabilidadMigration migration;

    PartidaRowMapper(PolizasContabilidadMigration migration) {
        this.migration = migration;
    }

    @Override
    public Object[] mapRow(ResultSet rs, int i) throws SQLException {
        return new Object[] {
            rs.getInt("id"),
            rs.getString("des"),
            rs.getBigDecimal("imp")
        };
    }

}
