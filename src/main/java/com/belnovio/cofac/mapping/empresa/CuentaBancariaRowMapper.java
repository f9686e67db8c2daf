/*
 * Turns one row of a bank-account query, joined with the owning persona, the bank and the ledger
 * account, into a CuentaBancariaDto; Spring calls mapRow once per row, and mapRow hands the row to
 * mapDto.
 */
package com.belnovio.cofac.mapping.empresa;

import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class CuentaBancariaRowMapper implements RowMapper<CuentaBancariaDto> {

  public CuentaBancariaRowMapper() {}

  @SneakyThrows
  public CuentaBancariaDto mapDto(ResultSet rs, int rowNum) {
    CuentaBancariaDto c = new CuentaBancariaDto();
    c.setId(rs.getInt("id"));
    c.setPersonaId(rs.getInt("personaId"));
    c.setPersonaNombre(rs.getString("personaNombre"));
    c.setPersonaRfc(rs.getString("personaRfc"));
    c.setCuenta(rs.getString("cuenta"));
    c.setSaldoInicial(rs.getBigDecimal("saldoinicial"));
    c.setMoneda(rs.getString("moneda"));
    c.setBancoRfc(rs.getString("bancorfc"));
    c.setBancoClave(rs.getString("bancoclave"));
    c.setBancoNombre(rs.getString("banconombre"));
    c.setCuentaContableId(rs.getInt("cuentaContableId"));
    c.setCuentaContable(rs.getString("cuentaContable"));
    c.setCuentaContableNombre(rs.getString("cuentaContableNombre"));
    return c;
  }

  @Override
  public CuentaBancariaDto mapRow(ResultSet rs, int rowNum) {
    return mapDto(rs, rowNum);
  }
}
