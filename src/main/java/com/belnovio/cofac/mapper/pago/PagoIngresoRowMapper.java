/*
 * Builds a PagoIngresoDto from one result row. It holds the ingreso document and its persona, the
 * payment's date, form, currency, rate and amount, the issuing and receiving bank accounts, the
 * payment chain and seal fields, and a cobroRealizadoId. Only serie and folio are combined; every
 * other column maps to one setter. mapRow, called by Spring per row, delegates to mapPagoIngreso.
 */
package com.belnovio.cofac.mapper.pago;

import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class PagoIngresoRowMapper implements RowMapper<PagoIngresoDto> {

    /**
     * SneakyThrows rethrows any SQLException unchecked, and rowNumber is never read, so the result
     * depends only on the row the cursor is on.
     */
    @SneakyThrows
    public PagoIngresoDto mapPagoIngreso(ResultSet rs, int rowNumber) {
        PagoIngresoDto pagoIngreso = new PagoIngresoDto();

        pagoIngreso.setId(rs.getInt("id"));
        pagoIngreso.setIngresoId(rs.getInt("ingresoId"));
        pagoIngreso.setIngresoPersonaId(rs.getInt("ingresoPersonaId"));
        pagoIngreso.setIngresoPersonaNombre(rs.getString("ingresoPersonaNombre"));
        pagoIngreso.setIngresoStatus(rs.getString("ingresoStatus"));
        pagoIngreso.setIngresoFechaExpedicion(rs.getTimestamp("ingresoFechaExpedicion"));
        // Both parts are trimmed, with null turned into empty text, then joined with no separator.
        // For example, "B" and " 45 " give "B45", a NULL serie leaves just the folio, and both
        // NULL give an empty string rather than null.
        pagoIngreso.setIngresoSerieFolio(StringUtils.trimToEmpty(rs.getString("ingresoSerie")) + StringUtils.trimToEmpty(rs.getString("ingresoFolio")));
        pagoIngreso.setIngresoUuid(rs.getString("ingresoUuid"));
        pagoIngreso.setFechaPago(rs.getTimestamp("fechaPago"));
        pagoIngreso.setFormaPago(rs.getString("formaPago"));
        pagoIngreso.setMoneda(rs.getString("moneda"));
        pagoIngreso.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        pagoIngreso.setMonto(rs.getBigDecimal("monto"));
        pagoIngreso.setNumeroOperacion(rs.getString("numeroOperacion"));
        pagoIngreso.setCuentaEmisorId(rs.getInt("cuentaEmisorId"));
        pagoIngreso.setCuentaEmisorCuenta(rs.getString("cuentaEmisorCuenta"));
        pagoIngreso.setCuentaEmisorBancoRfc(rs.getString("cuentaEmisorBancoRfc"));
        pagoIngreso.setCuentaEmisorBancoNombre(rs.getString("cuentaEmisorBancoNombre"));
        pagoIngreso.setCuentaReceptorId(rs.getInt("cuentaReceptorId"));
        pagoIngreso.setCuentaReceptorCuenta(rs.getString("cuentaReceptorCuenta"));
        pagoIngreso.setCuentaReceptorBancoRfc(rs.getString("cuentaReceptorBancoRfc"));
        pagoIngreso.setCuentaReceptorBancoNombre(rs.getString("cuentaReceptorBancoNombre"));
        // tipoCadena, certificadoPago, cadenaPago and selloPago are copied as plain strings, and
        // NULL stays null.
        pagoIngreso.setTipoCadena(rs.getString("tipoCadena"));
        pagoIngreso.setCertificadoPago(rs.getString("certificadoPago"));
        pagoIngreso.setCadenaPago(rs.getString("cadenaPago"));
        pagoIngreso.setSelloPago(rs.getString("selloPago"));
        pagoIngreso.setImpuestos(rs.getString("impuestos"));
        // cobroRealizadoId turns NULL into 0, like the other ids read with getInt.
        pagoIngreso.setCobroRealizadoId(rs.getInt("cobroRealizadoId"));

        return pagoIngreso;
    }

    @Override
    public PagoIngresoDto mapRow(ResultSet rs, int rowNumber) {
        return mapPagoIngreso(rs, rowNumber);
    }
}
