/*
 * Turns one row of an asset depreciation query into an ActivoFijoDepreciacionDto. Each column is
 * copied by its label, and a display month name is derived from the stored month number. Spring's
 * JdbcTemplate calls mapRow once per row, and the row number is not used.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.cofac.util2.CatalogConstants;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class ActivoFijoDepreciacionRowMapper implements RowMapper<ActivoFijoDepreciacionDto> {

    /**
     * Lombok's SneakyThrows lets the checked SQLException from any getter escape without being
     * declared, so a missing column label makes the mapping fail instead of leaving a field unset.
     */
    @SneakyThrows
    @Override
    public ActivoFijoDepreciacionDto mapRow(ResultSet rs, int rowNum) {
        ActivoFijoDepreciacionDto element = new ActivoFijoDepreciacionDto();
        element.setId(rs.getInt("id"));
        element.setActivoFijoId(rs.getInt("activoFijoId"));
        element.setFecha(rs.getTimestamp("fecha"));
        // JDBC column labels are matched without regard to case, so this lowercase label still
        // finds a camel-case alias. A NULL month reads as 0.
        element.setUltimoMesPrimeraMitad(rs.getInt("ultimomesprimeramitad"));
        // The code treats the stored month as one-based, while monthNameByIndex takes a zero-based
        // index, so a value of 6 looks up index 5. A value of 0, which includes NULL, leaves the
        // name null. This line must follow the setter above because it reads that value back.
        element.setUltimoMesPrimeraMitadStr(element.getUltimoMesPrimeraMitad() > 0 ? CatalogConstants.monthNameByIndex(element.getUltimoMesPrimeraMitad() - 1) : null);
        element.setInpcUltimoMesPrimeraMitad(rs.getBigDecimal("inpcUltimoMesPrimeraMitad"));
        element.setDepreciacionContable(rs.getBigDecimal("depreciacionContable"));
        element.setDepreciacionContableAcumAnio(rs.getBigDecimal("depreciacionContableAcumAnio"));
        element.setDepreciacionContableSaldoTotal(rs.getBigDecimal("depreciacionContableSaldoTotal"));
        element.setDepreciacionFiscal(rs.getBigDecimal("depreciacionFiscal"));
        element.setDepreciacionFiscalAcumAnio(rs.getBigDecimal("depreciacionFiscalAcumAnio"));
        element.setFactorActualizacion(rs.getBigDecimal("factorActualizacion"));
        element.setMontoActualizacion(rs.getBigDecimal("montoActualizacion"));
        // getInt gives 0 for NULL, so an absent poliza or pago link appears here as 0. Amounts
        // such as pagoMonto stay null instead.
        element.setPolizaId(rs.getInt("polizaId"));
        element.setPolizaEjercicio(rs.getInt("polizaEjercicio"));
        element.setPolizaPeriodo(rs.getInt("polizaPeriodo"));
        element.setPolizaNumero(rs.getInt("polizaNumero"));
        element.setPagoId(rs.getInt("pagoId"));
        element.setPagoMonto(rs.getBigDecimal("pagoMonto"));
        element.setBaja(rs.getBoolean("baja"));

        return element;
    }
}
