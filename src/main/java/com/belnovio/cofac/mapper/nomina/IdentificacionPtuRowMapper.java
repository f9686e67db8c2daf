/*
 * Maps one employee-year row into an IdentificacionPtuDto. It carries the current and original
 * days and salaries, the recibe flag, the comments, the latest daily salaries and the monthly
 * salary. It also holds the PTU paid in each of the three previous years and two PTU caps. Only
 * the creation timestamp goes through RowMapperBase's converter.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class IdentificacionPtuRowMapper extends RowMapperBase<IdentificacionPtuDto> {
    @Override
    @SneakyThrows
    public IdentificacionPtuDto mapRow(ResultSet rs, int rowNum) {
        IdentificacionPtuDto dto = new IdentificacionPtuDto();
        dto.setId(rs.getInt("id"));
        dto.setCreacion(convertTimestamp(rs.getTimestamp("creacion")));
        dto.setCreador(rs.getString("creador"));
        dto.setAnio(rs.getInt("anio"));
        dto.setEmpleadoId(rs.getInt("empleadoId"));
        dto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
        dto.setEmpleado(rs.getString("empleado"));
        dto.setEmpleadoPeriodicidad(rs.getString("empleadoPeriodicidad"));
        dto.setDias(rs.getInt("dias"));
        dto.setSalarios(rs.getBigDecimal("salarios"));
        // The originals come from their own columns, so the DTO holds both the stored original and
        // the current days and salaries side by side.
        dto.setDiasOriginal(rs.getInt("diasoriginal"));
        dto.setSalariosOriginal(rs.getBigDecimal("salariosoriginal"));
        // recibe reads false when the column is NULL.
        dto.setRecibe(rs.getBoolean("recibe"));
        dto.setComentarios(rs.getString("comentarios"));
        dto.setUltimoSd(rs.getBigDecimal("ultimosd"));
        dto.setUltimoSdi(rs.getBigDecimal("ultimosdi"));
        dto.setSalarioMensual(rs.getBigDecimal("salariomensual"));
        dto.setPtuPagadaUltimoAnio(rs.getBigDecimal("ptupagadaultimoanio"));
        dto.setPtuPagadaPenultimoAnio(rs.getBigDecimal("ptupagadapenultimoanio"));
        dto.setPtuPagadaAntepenultimoAnio(rs.getBigDecimal("ptupagadaantepenultimoanio"));
        // The two caps stay null when their columns are NULL.
        dto.setTopePtuPromedioAnual(rs.getBigDecimal("topeptupromedioanual"));
        dto.setTopePtuTresMeses(rs.getBigDecimal("topeptutresmeses"));
        return dto;
    }
}
