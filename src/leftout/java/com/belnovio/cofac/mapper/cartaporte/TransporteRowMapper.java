/*
 * Builds one TransporteDto from the current ResultSet row so that a Spring JdbcTemplate query can
 * turn each row into a transport record. mapRow only delegates to mapTransporte, which reads the
 * owner, vehicle and insurance columns by label into a fresh DTO. The query must select every
 * label read here; a missing one makes the driver throw SQLException, which @SneakyThrows rethrows
 * unchecked.
 */
package com.belnovio.cofac.mapper.cartaporte;

import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.common.util.LocalDateUtils;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper para {@link TransporteDto}.
 */
public class TransporteRowMapper implements RowMapper<TransporteDto> {

  /**
   * getInt and getBoolean yield 0 and false for SQL NULL, so a missing owner id, axle count or
   * rental flag cannot be told apart from a real zero or false, while string columns stay null.
   */
  @SneakyThrows
  public TransporteDto mapTransporte(ResultSet rs, int rowNum) {
    TransporteDto dto = new TransporteDto();

    // Campos principales
    dto.setId(rs.getInt("id"));
    dto.setNombre(rs.getString("nombre"));
    dto.setTipo(rs.getString("tipo"));
    dto.setSubtipo(rs.getString("subtipo"));
    dto.setPropietarioId(rs.getInt("propietarioid"));
    dto.setPropietario(rs.getString("propietario"));
    dto.setPropietarioRfc(rs.getString("propietariorfc"));
    dto.setPropietarioIdentificacionFiscal(rs.getString("propietarioidentificacionfiscal"));
    dto.setPropietarioPaisResidencia(rs.getString("propietariopaisresidencia"));

    // Campos específicos de transportes
    dto.setPlaca(rs.getString("placa"));
    dto.setModelo(rs.getString("modelo"));
    dto.setEjes(rs.getInt("ejes"));
    dto.setLlantas(rs.getInt("llantas"));
    dto.setRentado(rs.getBoolean("rentado"));

    // Campos de seguros
    dto.setAseguradoraRc(rs.getString("aseguradorarc"));
    dto.setPolizaRc(rs.getString("polizarc"));
    // Each policy expiry is read as java.sql.Date and passed through
    // LocalDateUtils.toLocalDateSafe before it is stored, and the same pattern repeats for the two
    // policies below.
    dto.setVencimientoPolizaRc(LocalDateUtils.toLocalDateSafe(rs.getDate("vencimientopolizarc")));
    dto.setAseguradoraMa(rs.getString("aseguradorama"));
    dto.setPolizaMa(rs.getString("polizama"));
    dto.setVencimientoPolizaMa(LocalDateUtils.toLocalDateSafe(rs.getDate("vencimientopolizama")));
    dto.setAseguradoraCarga(rs.getString("aseguradoracarga"));
    dto.setPolizaCarga(rs.getString("polizacarga"));
    dto.setVencimientoPolizaCarga(LocalDateUtils.toLocalDateSafe(rs.getDate("vencimientopolizacarga")));

    return dto;
  }

  @Override
  public TransporteDto mapRow(ResultSet rs, int rowNum) {
    return mapTransporte(rs, rowNum);
  }
}
