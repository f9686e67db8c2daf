/*
 * Reads payroll rows for the persistence base class. The base query selects from the table under
 * alias e, the projections map each e.column to a camel-case alias, and the row mapper builds a
 * NominaDto by reading exactly those aliases. The projection aliases and the labels passed to
 * getString, getDate and getBigDecimal must stay in step, because a renamed alias on one side
 * makes the mapper fail on an unknown column.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projection;
import com.belnovio.querier.projection.Projections;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class PayrollDao extends NominaPersistence {

  public Class<NominaDto> dtoClass() {
    return NominaDto.class;
  }

  @Override
  protected Query baseQuery() {
    // The alias e here is what every projection in getProjections qualifies its column with.
    return Query.select(getTableName(), "nomina as e");
  }

  @Override
  protected RowMapper<NominaDto> getRowMapper() {
    return (set, rowNum) -> {
      // Any failure while reading the row, including the checked SQLException from the result set,
      // goes through rethrow so it leaves the lambda unchanged rather than wrapped.
      try {
        final NominaDto dto = new NominaDto();
        dto.setId(set.getInt("id"));
        dto.setTipo(set.getString("tipo"));
        dto.setFechaPago(toLocalDate2(set.getDate("fechaPago")));
        dto.setFechaInicialPago(toLocalDate2(set.getDate("fechaInicialPago")));
        dto.setFechaFinalPago(toLocalDate2(set.getDate("fechaFinalPago")));
        dto.setDiasPagados(set.getBigDecimal("diasPagados"));
        dto.setAntiguedad(set.getBigDecimal("antiguedad"));
        dto.setSalarioDiarioIntegrado(set.getBigDecimal("salarioDiarioIntegrado"));
        dto.setSalarioBaseCotizacion(set.getBigDecimal("salarioBaseCotizacion"));
        dto.setRegistroPatronal(set.getString("registroPatronal"));

        return dto;
      } catch (Throwable t) {
        // rethrow never returns; the throw keyword only lets the compiler accept that the lambda
        // ends here.
        throw rethrow(t);
      }
    };
  }

  @Override
  protected List<Projection> getProjections() {
    return Arrays.asList(
      Projections.property("e.id", "id"),
      Projections.property("e.tipo", "tipo"),
      Projections.property("e.fechapago", "fechaPago"),
      Projections.property("e.fechainicialpago", "fechaInicialPago"),
      Projections.property("e.fechafinalpago", "fechaFinalPago"),
      Projections.property("e.diaspagados", "diasPagados"),
      Projections.property("e.antiguedad", "antiguedad"),
      Projections.property("e.salariodiariointegrado", "salarioDiarioIntegrado"),
      Projections.property("e.salariobasecotizacion", "salarioBaseCotizacion"),
      Projections.property("e.registropatronal", "registroPatronal")
    );
  }

  // Rethrows any throwable unchecked, keeping its original type
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
