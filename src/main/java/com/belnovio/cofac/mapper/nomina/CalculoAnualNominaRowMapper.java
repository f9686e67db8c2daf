/*
 * Copies one row of an annual payroll calculation query into a CalculoAnualNominaDto, reading
 * every column by label. mapRow is the entry point the JDBC framework calls per row, and it only
 * forwards to mapCalculoAnualNomina. Date columns go through the convertDate helper from
 * RowMapperBase before they are set. If the query lacks one of these labels, the driver throws
 * SQLException, which @SneakyThrows lets escape unchecked.
 */
package com.belnovio.cofac.mapper.nomina;

import com.belnovio.cofac.mapping.base.RowMapperBase;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;

public class CalculoAnualNominaRowMapper extends RowMapperBase<CalculoAnualNominaDto> {

    @SneakyThrows
    public CalculoAnualNominaDto mapCalculoAnualNomina(ResultSet rs, int row){
        CalculoAnualNominaDto calculoAnualNominaDto = new CalculoAnualNominaDto();
        calculoAnualNominaDto.setId(rs.getInt("id"));
        calculoAnualNominaDto.setEmpleadoId(rs.getInt("empleadoId"));
        calculoAnualNominaDto.setEmpleado(rs.getString("empleado"));
        calculoAnualNominaDto.setRfc(rs.getString("rfc"));
        calculoAnualNominaDto.setNumero(rs.getInt("numero"));
        calculoAnualNominaDto.setPeriodicidad(rs.getString("periodicidad"));
        calculoAnualNominaDto.setAnio(rs.getInt("anio"));
        calculoAnualNominaDto.setTipo(rs.getString("tipo"));
        calculoAnualNominaDto.setPeriodo(rs.getString("periodo"));
        // desde, hasta, fechaIngreso and fechaBaja are read with getDate rather than getTimestamp,
        // so they are handled as calendar dates. A NULL reaches convertDate as null.
        calculoAnualNominaDto.setDesde(convertDate(rs.getDate("desde")));
        calculoAnualNominaDto.setHasta(convertDate(rs.getDate("hasta")));
        calculoAnualNominaDto.setContratos(rs.getInt("contratos"));
        calculoAnualNominaDto.setFechaIngreso(convertDate(rs.getDate("fechaIngreso")));
        calculoAnualNominaDto.setFechaBaja(convertDate(rs.getDate("fechaBaja")));
        calculoAnualNominaDto.setCalcular(rs.getBoolean("calcular"));
        calculoAnualNominaDto.setMotivo(rs.getString("motivo"));
        calculoAnualNominaDto.setTotalPercepciones(rs.getBigDecimal("totalPercepciones"));
        calculoAnualNominaDto.setPercepcionesExentas(rs.getBigDecimal("percepcionesExentas"));
        calculoAnualNominaDto.setDeducciones(rs.getBigDecimal("deducciones"));
        calculoAnualNominaDto.setImpuestoLocal(rs.getBigDecimal("impuestoLocal"));
        // JDBC label lookup is case-insensitive, so lower-case labels such as basegravable and
        // isrneto match however the query spells the alias.
        calculoAnualNominaDto.setBaseGravable(rs.getBigDecimal("basegravable"));
        calculoAnualNominaDto.setIsrAnual(rs.getBigDecimal("isrAnual"));
        calculoAnualNominaDto.setSubsidioCorrespondido(rs.getBigDecimal("subsidiocorrespondido"));
        calculoAnualNominaDto.setSubsidioEntregado(rs.getBigDecimal("subsidioentregado"));
        calculoAnualNominaDto.setIsrNeto(rs.getBigDecimal("isrneto"));
        calculoAnualNominaDto.setIsrProvisional(rs.getBigDecimal("isrprovisional"));
        calculoAnualNominaDto.setIsrProvisionalSig(rs.getBigDecimal("isrprovisionalsig"));
        calculoAnualNominaDto.setIsrReintegrado(rs.getBigDecimal("isrreintegrado"));
        calculoAnualNominaDto.setIsrReintegradoSig(rs.getBigDecimal("isrreintegradosig"));
        calculoAnualNominaDto.setIsrRetenido(rs.getBigDecimal("isrretenido"));
        calculoAnualNominaDto.setIsrCargo(rs.getBigDecimal("isrcargo"));
        calculoAnualNominaDto.setIsrFavor(rs.getBigDecimal("isrfavor"));
        calculoAnualNominaDto.setIsrCompensado(rs.getBigDecimal("isrcompensado"));
        calculoAnualNominaDto.setAjuste(rs.getString("ajuste"));
        // detalleJson is copied as raw text; nothing here parses or checks it.
        calculoAnualNominaDto.setDetalleJson(rs.getString("detalleJson"));
        return calculoAnualNominaDto;
    }

    @Override
    public CalculoAnualNominaDto mapRow(ResultSet rs, int row){
        return mapCalculoAnualNomina(rs, row);
    }
}
