/*
 * Turns each JDBC result row into a CalculoFiniquitoDto, reading columns by name: id, empleado_id,
 * fecha as the baja date, motivo, and cfdinomina_id stored as the employee number.
 */
package com.belnovio.cofac.migration.nomina;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class CalculoFiniquitoRowMapper implements RowMapper<CalculoFiniquitoDto> {

    final FiniquitoMigration finiquitoMigration;

    CalculoFiniquitoRowMapper(FiniquitoMigration finiquitoMigration){
        this.finiquitoMigration = finiquitoMigration;
    }

    @Override
    public CalculoFiniquitoDto mapRow(ResultSet row, int rowNum) throws SQLException {
        CalculoFiniquitoDto c = new CalculoFiniquitoDto();
        c.setId(row.getInt("id"));
        c.setEmpleadoId(row.getInt("empleado_id"));
        c.setFechaBaja(row.getTimestamp("fecha"));
        c.setMotivo(row.getString("motivo"));
        // By JDBC rules getInt yields 0 when cfdinomina_id is SQL NULL, so a missing link shows up
        // as 0.
        c.setEmpleadoNumero(row.getInt("cfdinomina_id"));
        return c;
    }
}
