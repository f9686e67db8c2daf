/*
 * Turns each ResultSet row into a CfdiStatusDto holding id, RFC, UUID, status and total, with
 * mapRow delegating to mapCfdiStatus.
 */
package com.belnovio.cofac.mapper.cfdi;

import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper para {@link CfdiStatusDto}.
 */
public class CfdiStatusRowMapper implements RowMapper<CfdiStatusDto> {

  @SneakyThrows
  public CfdiStatusDto mapCfdiStatus(ResultSet rs, int rowNum) {
    CfdiStatusDto dto = new CfdiStatusDto();

    dto.setId(rs.getInt("id"));
    dto.setRfc(rs.getString("rfc"));
    dto.setUuid(rs.getString("uuid"));
    dto.setStatus(rs.getString("status"));
    // Total stays a BigDecimal and is null on SQL NULL, whereas a NULL id would read as 0.
    dto.setTotal(rs.getBigDecimal("total"));

    return dto;
  }

  @Override
  public CfdiStatusDto mapRow(ResultSet rs, int rowNum) {
    return mapCfdiStatus(rs, rowNum);
  }
}
