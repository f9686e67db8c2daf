/*
 * Maps one expense relation row into a RelacionEgresoDto. The row pairs a year and month with a
 * ledger account, a subaccount, the poliza that recorded it, an amount and a reason. Its column
 * labels are the same as those of the income mapper, so the same query shape can feed either one.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.RelacionEgresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class RelacionEgresoRowMapper implements RowMapper<RelacionEgresoDto> {

    @SneakyThrows
    @Override
    public RelacionEgresoDto mapRow(ResultSet rs, int rowNum) {
        RelacionEgresoDto element = new RelacionEgresoDto();
        element.setId(rs.getInt("id"));
        element.setAnio(rs.getInt("anio"));
        element.setMes(rs.getInt("mes"));
        // The mayor group and the subcuenta group are read separately, with the same four columns
        // each. A missing link reads as id 0 with null text.
        element.setMayorId(rs.getInt("mayorId"));
        element.setMayorCuenta(rs.getString("mayorCuenta"));
        element.setMayorNombre(rs.getString("mayorNombre"));
        element.setMayorNaturaleza(rs.getString("mayorNaturaleza"));

        element.setSubcuentaId(rs.getInt("subcuentaId"));
        element.setSubcuentaCuenta(rs.getString("subcuentaCuenta"));
        element.setSubcuentaNombre(rs.getString("subcuentaNombre"));
        element.setSubcuentaNaturaleza(rs.getString("subcuentaNaturaleza"));

        element.setPolizaId(rs.getInt("polizaId"));
        element.setPolizaTipo(rs.getInt("polizaTipo"));
        element.setPolizaEjercicio(rs.getInt("polizaEjercicio"));
        element.setPolizaPeriodo(rs.getInt("polizaPeriodo"));
        element.setPolizaNumero(rs.getInt("polizaNumero"));
        element.setPolizaConcepto(rs.getString("polizaConcepto"));
        // importe is null, not zero, when the column is NULL.
        element.setImporte(rs.getBigDecimal("importe"));
        element.setMotivo(rs.getString("motivo"));
        return element;
    }
}
