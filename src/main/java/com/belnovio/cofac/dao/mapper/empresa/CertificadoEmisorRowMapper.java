/*
 * Turns a row into a CertificadoEmisorDto field by field. mapRow forwards to mapDto, and
 * @SneakyThrows lets mapDto throw SQLException without declaring it.
 */
package com.belnovio.cofac.dao.mapper.empresa;

import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads a row of the company's issuer certificates (table certificadoemisor).
 */
public class CertificadoEmisorRowMapper implements RowMapper<CertificadoEmisorDto> {

  public CertificadoEmisorRowMapper() {}

  @SneakyThrows
  public CertificadoEmisorDto mapDto(ResultSet rs, int rowNum) {
    CertificadoEmisorDto c = new CertificadoEmisorDto();
    c.setSerie(rs.getString("serie"));
    c.setAsunto(rs.getString("asunto"));
    c.setEmisor(rs.getString("emisor"));
    // getTimestamp returns null for a NULL validity date, so desde and hasta can be null.
    c.setDesde(rs.getTimestamp("desde"));
    c.setHasta(rs.getTimestamp("hasta"));
    c.setCertificadoSat(rs.getString("certificadosat"));
    c.setClave(rs.getString("clave"));
    // getInt yields 0 for a NULL column, so a NULL file id reads as 0.
    c.setArchivoCerId(rs.getInt("archivoCerId"));
    c.setArchivoKeyId(rs.getInt("archivoKeyId"));
    return c;
  }

  @Override
  public CertificadoEmisorDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
