/*
 * Maps one row of a payroll calculation header query onto a CalculoNominaDto. mapRow forwards each
 * row to mapCalculoNomina, which reads the columns by label. It routes the creation timestamp
 * through convertTimestamp and the inicio, termino and pago columns through convertDate, both
 * inherited from RowMapperBase.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class CalculoNominaRowMapper extends RowMapperBase<CalculoNominaDto> {

    @SneakyThrows
    public CalculoNominaDto mapCalculoNomina(ResultSet rs, int row){
        CalculoNominaDto calculoNominaDto = new CalculoNominaDto();
        calculoNominaDto.setId(rs.getInt("id"));
        // creacion is read with getTimestamp and so keeps its time of day. inicio, termino and
        // pago are read with getDate instead.
        calculoNominaDto.setCreacion(convertTimestamp(rs.getTimestamp("creacion")));
        calculoNominaDto.setCreador(rs.getString("creador"));
        calculoNominaDto.setTipo(rs.getString("tipo"));
        calculoNominaDto.setAnio(rs.getInt("anio"));
        calculoNominaDto.setPeriodo(rs.getInt("periodo"));
        calculoNominaDto.setPeriodicidad(rs.getString("periodicidad"));
        calculoNominaDto.setInicio(convertDate(rs.getDate("inicio")));
        calculoNominaDto.setTermino(convertDate(rs.getDate("termino")));
        calculoNominaDto.setPago(convertDate(rs.getDate("pago")));
        calculoNominaDto.setTotal(rs.getBigDecimal("total"));
        // A NULL in ajustesubsidio or ajusteisr reads as false.
        calculoNominaDto.setAjusteSubsidio(rs.getBoolean("ajustesubsidio"));
        calculoNominaDto.setAjusteIsr(rs.getBoolean("ajusteisr"));
        calculoNominaDto.setEmpleados(rs.getInt("empleados"));
        calculoNominaDto.setTimbrado(rs.getBigDecimal("timbrado"));
        return calculoNominaDto;
    }

    @Override
    public CalculoNominaDto mapRow(ResultSet rs, int row){
        return mapCalculoNomina(rs, row);
    }
}
