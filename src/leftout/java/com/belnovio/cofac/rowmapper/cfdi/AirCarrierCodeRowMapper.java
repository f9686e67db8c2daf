/*
 * Maps one JDBC result row to an air-carrier code DTO for Spring JDBC queries. Spring calls mapRow
 * once per row, and mapRow hands the row to mapRecord, which reads each column by label.
 */
package com.belnovio.cofac.rowmapper.cfdi;

import com.belnovio.cofac.dto.global.cfdi.CodigoTransporteAereoSatDto;
import com.belnovio.common.util.LocalDateUtils;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class AirCarrierCodeRowMapper implements RowMapper<CodigoTransporteAereoSatDto> {

  /**
   * SneakyThrows lets the SQLException that the ResultSet getters can throw pass up unchecked, so
   * mapRecord needs no throws clause.
   */
  @lombok.SneakyThrows
  public CodigoTransporteAereoSatDto mapRecord(ResultSet rs, int rowNum) {
    final CodigoTransporteAereoSatDto dto = new CodigoTransporteAereoSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setNacionalidad(rs.getString("nacionalidad"));
    dto.setAerolinea(rs.getString("aerolinea"));
    // JDBC matches column labels case-insensitively, so the mixed-case designadorOaci resolves
    // whatever case the query uses.
    dto.setDesignadorOaci(rs.getString("designadorOaci"));
    // getDate returns null for a SQL NULL, and the result is converted to a LocalDate by
    // toLocalDateSafe for both validity bounds.
    dto.setInicioVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("iniciovigencia")));
    dto.setTerminoVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("terminovigencia")));
    return dto;
  }

  @Override
  public CodigoTransporteAereoSatDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
