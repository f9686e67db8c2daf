/*
 * Builds a FoliosCfdiDto per row. mapRow forwards to mapDto, whose @SneakyThrows lets SQLException
 * escape unchecked.
 */
package com.belnovio.cofac.dao.mapper.empresa;

import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Reads a folio range of the company (table folioscfdi).
 */
public class FoliosCfdiRowMapper implements RowMapper<FoliosCfdiDto> {

  public FoliosCfdiRowMapper() {}

  @SneakyThrows
  public FoliosCfdiDto mapDto(ResultSet rs, int rowNum) {
    FoliosCfdiDto c = new FoliosCfdiDto();
    c.setId(rs.getInt("id"));
    c.setCategoria(rs.getString("categoria"));
    c.setSerie(rs.getString("serie"));
    // All three folio numbers read as 0 when NULL, so a NULL ultimoFolioUsado cannot be told apart
    // from a stored 0.
    c.setFolioInicial(rs.getInt("folioInicial"));
    c.setFolioFinal(rs.getInt("folioFinal"));
    c.setUltimoFolioUsado(rs.getInt("ultimoFolioUsado"));
    return c;
  }

  @Override
  public FoliosCfdiDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
