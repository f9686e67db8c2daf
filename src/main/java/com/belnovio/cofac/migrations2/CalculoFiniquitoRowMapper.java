/*
 * Turns one JDBC result-set row into a CalculoFiniquitoDto. mapRow hands the row to
 * toCalculoFiniquito, which reads the columns id, empleado_id, fecha, motivo and cfdinomina_id by
 * name.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class CalculoFiniquitoRowMapper implements RowMapper<CalculoFiniquitoDto> {

  final SeveranceMigration runner;

  CalculoFiniquitoRowMapper(SeveranceMigration runner) {
    this.runner = runner;
  }

  public CalculoFiniquitoDto toCalculoFiniquito(ResultSet rs, int rowNum) {
    try {
      CalculoFiniquitoDto calculoFiniquito = new CalculoFiniquitoDto();
      // getInt returns 0 when the column is SQL NULL, so a missing id arrives as 0 rather than
      // null.
      calculoFiniquito.setId(rs.getInt("id"));
      calculoFiniquito.setEmpleadoId(rs.getInt("empleado_id"));
      // Only the date part of the fecha timestamp is kept. A null fecha makes toLocalDateTime
      // throw NullPointerException, which leaves through the catch below.
      calculoFiniquito.setFechaBaja(rs.getTimestamp("fecha").toLocalDateTime().toLocalDate());
      calculoFiniquito.setMotivo(rs.getString("motivo"));
      calculoFiniquito.setEmpleadoNumero(rs.getInt("cfdinomina_id"));
      return calculoFiniquito;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Override
  public CalculoFiniquitoDto mapRow(ResultSet resultSet, int i) {
      return toCalculoFiniquito(resultSet, i);
  }

  // Rethrows checked exceptions unchanged, without wrapping them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
