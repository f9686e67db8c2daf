/*
 * Maps one income relation row into a RelacionIngresoDto. It reads year and month, a ledger
 * account and its subaccount, the recording poliza's type, exercise, period, number and concept,
 * an amount and a reason. Its labels match the expense mapper one for one; only the target DTO
 * differs.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.RelacionIngresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RelacionIngresoRowMapper implements RowMapper<RelacionIngresoDto> {

    @SneakyThrows
    @Override
    public RelacionIngresoDto mapRow(ResultSet rs, int rowNum) {
        RelacionIngresoDto element = new RelacionIngresoDto();
        element.setId(rs.getInt("id"));
        element.setAnio(rs.getInt("anio"));
        // anio and mes read NULL as 0, which cannot be told apart from a stored zero.
        element.setMes(rs.getInt("mes"));
        element.setMayorId(rs.getInt("mayorId"));
        element.setMayorCuenta(rs.getString("mayorCuenta"));
        element.setMayorNombre(rs.getString("mayorNombre"));
        element.setMayorNaturaleza(rs.getString("mayorNaturaleza"));

        element.setSubcuentaId(rs.getInt("subcuentaId"));
        element.setSubcuentaCuenta(rs.getString("subcuentaCuenta"));
        element.setSubcuentaNombre(rs.getString("subcuentaNombre"));
        element.setSubcuentaNaturaleza(rs.getString("subcuentaNaturaleza"));

        // polizaTipo is kept as a raw number here. Unlike the poliza mappers, this one derives no
        // display name from it.
        element.setPolizaId(rs.getInt("polizaId"));
        element.setPolizaTipo(rs.getInt("polizaTipo"));
        element.setPolizaEjercicio(rs.getInt("polizaEjercicio"));
        element.setPolizaPeriodo(rs.getInt("polizaPeriodo"));
        element.setPolizaNumero(rs.getInt("polizaNumero"));
        element.setPolizaConcepto(rs.getString("polizaConcepto"));
        element.setImporte(rs.getBigDecimal("importe"));
        element.setMotivo(rs.getString("motivo"));
        return element;
    }
}
