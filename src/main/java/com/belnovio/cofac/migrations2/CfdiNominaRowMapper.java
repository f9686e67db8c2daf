/*
 * Turns one result-set row into a CfdiNominaDto. mapRow delegates to toCfdiNomina, which copies
 * twelve named columns and reads diaspagados, antiguedad and importe as BigDecimal, so their
 * decimals never pass through a double.
 */
package com.belnovio.cofac.migrations2;

import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

class CfdiNominaRowMapper implements RowMapper<CfdiNominaDto> {

  final SeveranceMigration runner;

  CfdiNominaRowMapper(SeveranceMigration runner) {
    this.runner = runner;
  }

  public CfdiNominaDto toCfdiNomina(ResultSet rs, int rowNum) {
    try {
      CfdiNominaDto cfdiNomina = new CfdiNominaDto();
      cfdiNomina.setId(rs.getInt("id"));
      // The integer columns calculo_id, empleado_id and ingreso_id read as 0 when they are NULL.
      // The getBigDecimal and getString columns yield null instead.
      cfdiNomina.setCalculoId(rs.getInt("calculo_id"));
      cfdiNomina.setEmpleadoId(rs.getInt("empleado_id"));
      cfdiNomina.setDiasPagados(rs.getBigDecimal("diaspagados"));
      cfdiNomina.setAntiguedad(rs.getBigDecimal("antiguedad"));
      cfdiNomina.setSerie(rs.getString("serie"));
      cfdiNomina.setFormaPago(rs.getString("formapago"));
      cfdiNomina.setCondicionesPago(rs.getString("condicionespago"));
      cfdiNomina.setMetodoPago(rs.getString("metodopago"));
      cfdiNomina.setCuentaPago(rs.getString("cuentapago"));
      cfdiNomina.setImporte(rs.getBigDecimal("importe"));
      cfdiNomina.setIngresoId(rs.getInt("ingreso_id"));
      return cfdiNomina;
    } catch (Throwable t) {
      // Any failure, including a SQLException for an unknown column name, is rethrown as it is
      // rather than wrapped. Callers therefore see the original exception type even though mapRow
      // declares none.
      throw sneakyThrow(t);
    }
  }

  @Override
  public CfdiNominaDto mapRow(ResultSet resultSet, int i) {
      return toCfdiNomina(resultSet, i);
  }

  // Rethrows checked exceptions unchanged, without wrapping them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
