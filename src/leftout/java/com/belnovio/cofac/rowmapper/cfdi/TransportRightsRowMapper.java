/*
 * Maps one JDBC result row to a rights-of-way DTO. It reads the key, the right, the between and
 * until points, the grant/receive field, the concessionaire and the validity dates by column
 * label. mapRow delegates to mapRecord.
 */
package com.belnovio.cofac.rowmapper.cfdi;

import com.belnovio.cofac.dto.global.cfdi.DerechosDePasoSatDto;
import com.belnovio.common.util.LocalDateUtils;

import java.sql.ResultSet;

import org.springframework.jdbc.core.RowMapper;

public class TransportRightsRowMapper implements RowMapper<DerechosDePasoSatDto> {

  @lombok.SneakyThrows
  public DerechosDePasoSatDto mapRecord(ResultSet rs, int rowNum) {
    final DerechosDePasoSatDto dto = new DerechosDePasoSatDto();
    dto.setClave(rs.getString("clave"));
    dto.setDerecho(rs.getString("derecho"));
    dto.setEntre(rs.getString("entre"));
    dto.setHasta(rs.getString("hasta"));
    // otorgaRecibe and other mixed-case labels resolve because JDBC column labels are
    // case-insensitive.
    dto.setOtorgaRecibe(rs.getString("otorgaRecibe"));
    dto.setConcesionario(rs.getString("concesionario"));
    // getDate returns null for SQL NULL, and toLocalDateSafe turns the value into a LocalDate for
    // both bounds.
    dto.setInicioVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("iniciovigencia")));
    dto.setTerminoVigencia(LocalDateUtils.toLocalDateSafe(rs.getDate("terminovigencia")));
    return dto;
  }

  @Override
  public DerechosDePasoSatDto mapRow(ResultSet rs, int rowNum) {
    return mapRecord(rs, rowNum);
  }
}
