/*
 * Builds a MetadatoCalculoNominaDto from one row: a calculation id, an employee, a metadata name
 * and its value as text. mapRow is called once per row by Spring's JDBC row mapping and forwards
 * to mapMetadato.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import lombok.val;

import org.springframework.jdbc.core.RowMapper;

public class MetadatoCalculoNominaMapper implements RowMapper<MetadatoCalculoNominaDto> {

  @SneakyThrows
  public MetadatoCalculoNominaDto mapMetadato(ResultSet rs, int rowNum) {
    val result = new MetadatoCalculoNominaDto();
    result.setCalculoId(rs.getInt("calculoId"));
    result.setEmpleadoId(rs.getInt("empleadoId"));
    result.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    result.setMetadato(rs.getString("metadato"));
    // The value column is read as a string whatever its SQL type, and is null when the column is
    // SQL NULL.
    result.setValor(rs.getString("valor"));
    return result;
  }

  @Override
  public MetadatoCalculoNominaDto mapRow(ResultSet rs, int rowNum) {
    return mapMetadato(rs, rowNum);
  }
}
