/*
 * Builds an ActivoFijoDto from one fixed-asset row: identity and descriptive text, acquisition and
 * depreciation dates, tax settings, original value and limits, precomputed annual and monthly
 * depreciation, retirement data, and the linked payment and inflation records. Nothing is derived.
 * Each value is read straight from its column label, so the query must alias every one of these
 * columns or mapRow fails at the first missing one.
 */
package com.belnovio.cofac.rowmapper;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.springframework.jdbc.core.RowMapper;

public class ActivoFijoRowMapper implements RowMapper<ActivoFijoDto> {

    /**
     * Lombok rethrows the checked SQLException from the getters without declaring it.
     */
    @SneakyThrows
    @Override
    public ActivoFijoDto mapRow(ResultSet rs, int rowNum) {
        ActivoFijoDto element = new ActivoFijoDto();
        element.setId(rs.getInt("id"));
        element.setAlias(rs.getString("alias"));
        element.setFolio(rs.getString("folio"));
        element.setDescripcion(rs.getString("descripcion"));
        element.setMarca(rs.getString("marca"));
        element.setModelo(rs.getString("modelo"));
        element.setSerie(rs.getString("serie"));
        element.setObservaciones(rs.getString("observaciones"));
        element.setStatus(rs.getString("status"));
        // The Timestamp, BigDecimal and String getters return null for SQL NULL. An asset with no
        // retirement or no depreciation end date therefore keeps those fields null.
        element.setFechaAdquisicion(rs.getTimestamp("fechaAdquisicion"));
        element.setInpcAdquisicion(rs.getBigDecimal("inpcAdquisicion"));
        element.setInicioDepreciacion(rs.getTimestamp("inicioDepreciacion"));
        element.setFinDepreciacion(rs.getTimestamp("finDepreciacion"));
        element.setTipoBien(rs.getString("tipobien"));
        element.setAplicaPara(rs.getString("aplicapara"));
        element.setDeducible(rs.getString("deducible"));
        element.setDeduccionInmediata(rs.getBigDecimal("deduccioninmediata"));
        element.setPorcentajeDepreciacion(rs.getBigDecimal("porcentajedepreciacion"));
        element.setMoi(rs.getBigDecimal("moi"));
        element.setTopeFiscal(rs.getBigDecimal("topefiscal"));
        element.setDepreciacionAnualContable(rs.getBigDecimal("depreciacionAnualContable"));
        element.setDepreciacionAnualFiscal(rs.getBigDecimal("depreciacionAnualFiscal"));
        element.setDepreciacionMensualContable(rs.getBigDecimal("depreciacionMensualContable"));
        element.setDepreciacionMensualFiscal(rs.getBigDecimal("depreciacionMensualFiscal"));
        element.setFechaBaja(rs.getTimestamp("fechaBaja"));
        element.setMotivoBaja(rs.getString("motivobaja"));
        // Unlike the text and amount columns, getInt turns NULL into 0, so a missing poliza, pago
        // or inflacion link is seen as id 0.
        element.setPolizaBajaId(rs.getInt("polizaBajaId"));
        element.setPolizaBaja(rs.getString("polizaBaja"));
        element.setPagoId(rs.getInt("pagoId"));
        element.setPagoMonto(rs.getBigDecimal("pagoMonto"));

        // The inflation pair is read on its own, apart from the payment pair. Both ids follow the
        // same rule of 0 for NULL.
        element.setInflacionId(rs.getInt("inflacionId"));
        element.setInflacionMonto(rs.getBigDecimal("inflacionMonto"));
        return element;
    }
}
