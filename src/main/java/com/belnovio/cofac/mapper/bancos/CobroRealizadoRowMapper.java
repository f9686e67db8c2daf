/*
 * Turns the current row of a JDBC ResultSet into a CobroRealizadoDto, reading every field by
 * column label so the query must expose exactly these aliases. Spring calls mapRow once per row,
 * and mapRow delegates to toCobroRealizado, which fills the DTO from plain columns. It also
 * derives three values: a trimmed serie and folio, their concatenation, and the timbrado flag. Any
 * checked SQLException, such as one raised for a missing label, leaves through sneakyThrow
 * unchanged rather than wrapped.
 */
package com.belnovio.cofac.mapper.bancos;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;

import java.sql.ResultSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class CobroRealizadoRowMapper implements RowMapper<CobroRealizadoDto> {

    /**
     * Builds a fresh DTO per call, so no state is shared between rows and the mapper can be reused
     * across queries.
     */
    public CobroRealizadoDto toCobroRealizado(ResultSet rs, int rowNum) {
        try {

            CobroRealizadoDto cobro = new CobroRealizadoDto();

            // getInt returns 0 for SQL NULL, so a missing id here and in the other int columns
            // reads as 0, not null.
            cobro.setId(rs.getInt("id"));

            cobro.setIngresoId(rs.getInt("ingresoId"));
            cobro.setEgresoId(rs.getInt("egresoId"));
            cobro.setClienteId(rs.getInt("clienteId"));
            cobro.setClienteNombre(rs.getString("clienteNombre"));
            cobro.setClienteRfc(rs.getString("clienteRfc"));

            cobro.setConcepto(rs.getString("concepto"));
            cobro.setTipoDocumento(rs.getString("tipoDocumento"));
            cobro.setAplicaPara(rs.getString("aplicaPara"));
            cobro.setAcumulable(rs.getString("acumulable"));

            // getTimestamp and getBigDecimal return null for SQL NULL, so these fields can be null
            // in the DTO.
            cobro.setFechaPago(rs.getTimestamp("fechaPago"));

            cobro.setFormaPago(rs.getString("formaPago"));
            cobro.setNumeroOperacion(rs.getString("numeroOperacion"));

            cobro.setMonto(rs.getBigDecimal("monto"));

            cobro.setMoneda(rs.getString("moneda"));
            cobro.setTipoCambio(rs.getBigDecimal("tipoCambio"));

            cobro.setCuentaEmisorId(rs.getInt("cuentaEmisorId"));
            cobro.setCuentaEmisorCuenta(rs.getString("cuentaEmisorCuenta"));
            cobro.setCuentaEmisorBancoRfc(rs.getString("cuentaEmisorBancoRfc"));
            cobro.setCuentaEmisorBancoNombre(rs.getString("cuentaEmisorBancoNombre"));

            cobro.setCuentaReceptorId(rs.getInt("cuentaReceptorId"));
            cobro.setCuentaReceptorCuenta(rs.getString("cuentaReceptorCuenta"));
            cobro.setCuentaReceptorBancoRfc(rs.getString("cuentaReceptorBancoRfc"));
            cobro.setCuentaReceptorBancoNombre(rs.getString("cuentaReceptorBancoNombre"));

            cobro.setExtra(rs.getString("extra"));

            cobro.setPolizaId(rs.getInt("polizaId"));
            cobro.setPoliza(rs.getString("poliza"));

            cobro.setMontoMxn(rs.getBigDecimal("montoMxn"));
            cobro.setImpuestosMxn(rs.getString("impuestosMxn"));

            cobro.setEmitidoId(rs.getInt("emitidoId"));
            cobro.setEmitidoModalidad(rs.getString("emitidoModalidad"));
            cobro.setEmitidoStatus(rs.getString("emitidoStatus"));
            cobro.setEmitidoFechaExpedicion(rs.getTimestamp("emitidoFechaExpedicion"));
            // trimToEmpty turns null into "" and strips surrounding whitespace, so " A " becomes
            // "A" and a NULL serie becomes "".
            cobro.setEmitidoSerie(StringUtils.trimToEmpty(rs.getString("emitidoSerie")));
            cobro.setEmitidoFolio(StringUtils.trimToEmpty(rs.getString("emitidoFolio")));
            // Reads the already trimmed getters, so serie "A" with folio "123" gives "A123", and
            // both NULL give "" rather than "nullnull".
            cobro.setEmitidoSerieFolio(cobro.getEmitidoSerie() + cobro.getEmitidoFolio());
            cobro.setEmitidoEnviado(rs.getString("emitidoEnviado"));
            cobro.setEmitidoUuid(rs.getString("emitidoUuid"));
            cobro.setEmitidoXmlId(rs.getInt("emitidoXmlId"));

            // True only for a positive xml id; a NULL emitidoXmlId reads as 0 and so yields false.
            cobro.setTimbrado(cobro.getEmitidoXmlId() > 0);

            cobro.setMovimientos(rs.getInt("movimientos"));

            cobro.setComentarios(rs.getString("comentarios"));

            cobro.setCfdiFechaExpedicion(rs.getTimestamp("cfdiFechaExpedicion"));

            return cobro;
        } catch (Throwable thrown) {
            // Written as throw so the compiler sees the block end; the original exception type and
            // stack trace reach the caller.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Entry point used by Spring per row; all mapping logic stays in toCobroRealizado so it can
     * also be called directly.
     */
    @Override
    public CobroRealizadoDto mapRow(ResultSet rs, int rowNum) {
        return this.toCobroRealizado(rs, rowNum);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so checked exceptions pass through without being
        // declared by the caller.
        throw (T) thrown;
    }
}
