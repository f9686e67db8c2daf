/*
 * Builds a PagoEgresoDto from one result row. It holds the egreso document and its persona, the
 * payment's date, form, currency, rate and amount, the issuing and receiving bank accounts, the
 * payment chain and seal fields, and a pagoRealizadoId. Only the serie and folio columns are
 * combined; every other column goes straight to one setter. Spring calls mapRow per row, and
 * mapRow delegates here.
 */
package com.belnovio.cofac.mapper.pago;

import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;

import java.sql.ResultSet;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class PagoEgresoRowMapper implements RowMapper<PagoEgresoDto> {

    @SneakyThrows
    public PagoEgresoDto mapPagoEgreso(ResultSet rs, int rowNumber) {
        PagoEgresoDto pagoEgreso = new PagoEgresoDto();

        pagoEgreso.setId(rs.getInt("id"));
        pagoEgreso.setEgresoId(rs.getInt("egresoId"));
        pagoEgreso.setEgresoPersonaId(rs.getInt("egresoPersonaId"));
        pagoEgreso.setEgresoPersonaNombre(rs.getString("egresoPersonaNombre"));
        pagoEgreso.setEgresoStatus(rs.getString("egresoStatus"));
        pagoEgreso.setEgresoFechaExpedicion(rs.getTimestamp("egresoFechaExpedicion"));
        // trimToEmpty turns null into empty text and strips outer whitespace before the two are
        // joined with no separator. For example, serie " A " and folio "123" give "A123", a folio
        // alone gives "123", and two NULLs give an empty string, never null.
        pagoEgreso.setEgresoSerieFolio(StringUtils.trimToEmpty(rs.getString("egresoSerie")) + StringUtils.trimToEmpty(rs.getString("egresoFolio")));
        pagoEgreso.setEgresoUuid(rs.getString("egresoUuid"));
        pagoEgreso.setFechaPago(rs.getTimestamp("fechaPago"));
        pagoEgreso.setFormaPago(rs.getString("formaPago"));
        pagoEgreso.setMoneda(rs.getString("moneda"));
        pagoEgreso.setTipoCambio(rs.getBigDecimal("tipoCambio"));
        pagoEgreso.setMonto(rs.getBigDecimal("monto"));
        pagoEgreso.setNumeroOperacion(rs.getString("numeroOperacion"));
        // Both account ids come from getInt, so a payment with no linked account reads as 0 rather
        // than null.
        pagoEgreso.setCuentaEmisorId(rs.getInt("cuentaEmisorId"));
        pagoEgreso.setCuentaEmisorCuenta(rs.getString("cuentaEmisorCuenta"));
        pagoEgreso.setCuentaEmisorBancoRfc(rs.getString("cuentaEmisorBancoRfc"));
        pagoEgreso.setCuentaEmisorBancoNombre(rs.getString("cuentaEmisorBancoNombre"));
        pagoEgreso.setCuentaReceptorId(rs.getInt("cuentaReceptorId"));
        pagoEgreso.setCuentaReceptorCuenta(rs.getString("cuentaReceptorCuenta"));
        pagoEgreso.setCuentaReceptorBancoRfc(rs.getString("cuentaReceptorBancoRfc"));
        pagoEgreso.setCuentaReceptorBancoNombre(rs.getString("cuentaReceptorBancoNombre"));
        pagoEgreso.setTipoCadena(rs.getString("tipoCadena"));
        pagoEgreso.setCertificadoPago(rs.getString("certificadoPago"));
        pagoEgreso.setCadenaPago(rs.getString("cadenaPago"));
        pagoEgreso.setSelloPago(rs.getString("selloPago"));
        pagoEgreso.setImpuestos(rs.getString("impuestos"));
        // pagoRealizadoId also reads NULL as 0.
        pagoEgreso.setPagoRealizadoId(rs.getInt("pagoRealizadoId"));

        return pagoEgreso;
    }

    @Override
    public PagoEgresoDto mapRow(ResultSet rs, int rowNumber) {
        return mapPagoEgreso(rs, rowNumber);
    }
}
