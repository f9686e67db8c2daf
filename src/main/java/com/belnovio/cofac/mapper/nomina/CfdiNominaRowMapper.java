/*
 * Converts one payroll CFDI row into a CfdiNominaDto. Its labels carry calculation, employee,
 * person and ingreso fields under prefixes. mapRow forwards to mapCfdiNomina, which reads each
 * column by label; fechapago is the only column passed through RowMapperBase's convertDate.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class CfdiNominaRowMapper  extends RowMapperBase<CfdiNominaDto> {

    @SneakyThrows
    public CfdiNominaDto mapCfdiNomina(ResultSet rs, int row){
        CfdiNominaDto nominaDto = new CfdiNominaDto();
        nominaDto.setId(rs.getInt("id"));
        nominaDto.setCalculoId(rs.getInt("calculoId"));
        nominaDto.setCalculoAnio(rs.getInt("calculoAnio"));
        nominaDto.setCalculoPeriodo(rs.getInt("calculoPeriodo"));
        nominaDto.setCalculoPeriodicidad(rs.getString("calculoPeriodicidad"));
        nominaDto.setEmpleadoId(rs.getInt("empleadoId"));
        nominaDto.setEmpleadoNumero(rs.getInt("empleadoNumero"));
        nominaDto.setEmpleadoDepartamento(rs.getString("empleadoDepartamento"));
        nominaDto.setEmpleadoRegistroPatronal(rs.getString("empleadoRegistroPatronal"));
        nominaDto.setPersonaId(rs.getInt("personaId"));
        nominaDto.setPersonaRfc(rs.getString("personaRfc"));
        nominaDto.setPersonaNombre(rs.getString("personaNombre"));
        // diasPagados and antiguedad are kept as BigDecimal, so a fractional value such as 7.5
        // passes through unrounded.
        nominaDto.setDiasPagados(rs.getBigDecimal("diasPagados"));
        nominaDto.setAntiguedad(rs.getBigDecimal("antiguedad"));
        nominaDto.setSerie(rs.getString("serie"));
        // The label fechapago matches an alias spelled fechaPago, because JDBC label lookup
        // ignores case.
        nominaDto.setFechaPago(convertDate(rs.getDate("fechapago")));
        nominaDto.setFormaPago(rs.getString("formaPago"));
        nominaDto.setCondicionesPago(rs.getString("condicionesPago"));
        nominaDto.setMetodoPago(rs.getString("metodoPago"));
        nominaDto.setImporte(rs.getBigDecimal("importe"));
        // If the ingreso columns are NULL, ingresoId and ingresoXmlId read as 0, while
        // ingresoModalidad, ingresoSerie, ingresoFolio, ingresoUuid and ingresoEnviado read as
        // null.
        nominaDto.setIngresoId(rs.getInt("ingresoId"));
        nominaDto.setIngresoModalidad(rs.getString("ingresoModalidad"));
        nominaDto.setIngresoSerie(rs.getString("ingresoSerie"));
        nominaDto.setIngresoFolio(rs.getString("ingresoFolio"));
        nominaDto.setIngresoUuid(rs.getString("ingresoUuid"));
        nominaDto.setIngresoXmlId(rs.getInt("ingresoXmlId"));
        nominaDto.setIngresoEnviado(rs.getString("ingresoEnviado"));
        return nominaDto;
    }

    @Override
    public CfdiNominaDto mapRow(ResultSet rs, int row){
        return mapCfdiNomina(rs, row);
    }
}
