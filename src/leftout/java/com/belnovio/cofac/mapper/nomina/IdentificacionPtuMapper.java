/*
 * Maps one PTU identification row, keyed by year and employee, to an IdentificacionPtuDto. The DTO
 * carries both the current and the original day and salary totals, plus the last daily wages,
 * earlier payouts and tope amounts. mapRow delegates to toIdentificacionPtuDto so that
 * JdbcTemplate can use the class directly.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class IdentificacionPtuMapper implements RowMapper<IdentificacionPtuDto> {

  @SneakyThrows
  public IdentificacionPtuDto toIdentificacionPtuDto(ResultSet rs, int rowNum) {
    IdentificacionPtuDto identificacionPtuDto = new IdentificacionPtuDto();
    identificacionPtuDto.setId(rs.getInt("id"));
    identificacionPtuDto.setCreacion(rs.getTimestamp("creacion"));
    identificacionPtuDto.setCreador(rs.getString("creador"));
    identificacionPtuDto.setAnio(rs.getInt("anio"));
    identificacionPtuDto.setEmpleadoId(rs.getInt("empleadoId"));
    identificacionPtuDto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
    identificacionPtuDto.setEmpleado(rs.getString("empleado"));
    identificacionPtuDto.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
    // dias and diasoriginal use getInt, so a NULL day count reads as 0, whereas the BigDecimal
    // salary totals stay null; code that compares current and original values must handle that
    // difference.
    identificacionPtuDto.setDias(rs.getInt("dias"));
    identificacionPtuDto.setSalarios(rs.getBigDecimal("salarios"));
    identificacionPtuDto.setDiasOriginal(rs.getInt("diasoriginal"));
    identificacionPtuDto.setSalariosOriginal(rs.getBigDecimal("salariosoriginal"));
    // recibe reads false for a NULL column, which cannot be told apart from an explicit false.
    identificacionPtuDto.setRecibe(rs.getBoolean("recibe"));
    identificacionPtuDto.setComentarios(rs.getString("comentarios"));
    identificacionPtuDto.setUltimoSd(rs.getBigDecimal("ultimosd"));
    identificacionPtuDto.setUltimoSdi(rs.getBigDecimal("ultimosdi"));
    identificacionPtuDto.setSalarioMensual(rs.getBigDecimal("salariomensual"));
    identificacionPtuDto.setPtuPagadaUltimoAnio(rs.getBigDecimal("ptupagadaultimoanio"));
    identificacionPtuDto.setPtuPagadaPenultimoAnio(rs.getBigDecimal("ptupagadapenultimoanio"));
    identificacionPtuDto.setPtuPagadaAntepenultimoAnio(rs.getBigDecimal("ptupagadaantepenultimoanio"));
    // Both tope values are copied as stored; no cap is computed or applied in this mapper.
    identificacionPtuDto.setTopePtuPromedioAnual(rs.getBigDecimal("topeptupromedioanual"));
    identificacionPtuDto.setTopePtuTresMeses(rs.getBigDecimal("topeptutresmeses"));
    return identificacionPtuDto;
  }

  @Override
  public IdentificacionPtuDto mapRow(ResultSet rs, int rowNum) {
    return toIdentificacionPtuDto(rs, rowNum);
  }

}
