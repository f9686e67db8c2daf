/*
 * Flattens one payment record and its document movements into a single reconciliation row through
 * four constructors. Two of them build a left-side row from a CobroRealizadoDto or
 * PagoRealizadoDto, and two build a right-side row from a PagoIngresoDto or PagoEgresoDto. Each
 * one copies the id, party name, date, forma de pago and amount, joins the movements' document
 * labels into doctos, and fills the cfdi fields from the record's own getters. asociado is
 * computed once, from a linked id being positive; the setters let callers overwrite any field
 * later without recomputing it.
 */
package com.belnovio.cofac.dto.empresa.bancos.support;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CobroPagoConciliador extends AbstractDto {
    /**
     * id is the source record's own id; which kind of record it belongs to depends on the
     * constructor used, as recorded by left.
     */
    int id;
    String beneficiario;
    Date fechaPago;
    String metodoPago;
    BigDecimal monto;
    String doctos;
    int noDoctos;

    int cfdiId;
    Date cfdiFecha;
    String cfdiPagoSerieFolio, cfdiPagoUuid, cfdiStatus;


    /**
     * Only the right-side constructors set this; left-side rows leave it at 0.
     */
    int cobroPagoRealizadoId;

    boolean asociado;
    /**
     * left is true for rows built from CobroRealizadoDto or PagoRealizadoDto, and false for rows
     * built from PagoIngresoDto or PagoEgresoDto.
     */
    boolean left;

    /**
     * Passing a null record or a null list throws NullPointerException at the first dereference;
     * an empty list gives doctos "" and noDoctos 0.
     */
    public CobroPagoConciliador(CobroRealizadoDto cobroRealizado, List<CuentaPorCobrarMovimientoDto> movimientos) {
        this.id = cobroRealizado.getId();
        this.beneficiario = cobroRealizado.getClienteNombre();
        this.fechaPago = cobroRealizado.getFechaPago();
        this.metodoPago = cobroRealizado.getFormaPago();
        this.monto = cobroRealizado.getMonto();
        // Each movement becomes one label via toSerieFolio, and the labels are joined by ", ". For
        // example, movements labelled A1 and B22 give "A1, B22" with noDoctos 2.
        this.doctos = movimientos.stream().map(m -> toSerieFolio(m.getCuentaIngresoSerie(), m.getCuentaIngresoFolio(), m.getCuentaIngresoUuid())).collect(Collectors.joining(", "));
        this. noDoctos = movimientos.size();

        this.cfdiId = cobroRealizado.getEmitidoId();
        // Left-side rows leave cfdiFecha null; only the right-side constructors set it.
        this.cfdiFecha = null;
        this. cfdiPagoSerieFolio = cobroRealizado.getEmitidoSerieFolio();
        this. cfdiPagoUuid = cobroRealizado.getEmitidoUuid();
        this. cfdiStatus = cobroRealizado.getEmitidoStatus();
        // A left-side row counts as associated when getEmitidoId() is positive, so 0 or a negative
        // id means unlinked.
        this.asociado = cobroRealizado.getEmitidoId() > 0;
        this.left = true;
    }

    public CobroPagoConciliador(PagoIngresoDto pagoIngreso, List<MovimientoPagoIngresoDto> movimientos) {

        this.id = pagoIngreso.getId();
        this.beneficiario = pagoIngreso.getIngresoPersonaNombre();
        this.fechaPago = pagoIngreso.getFechaPago();
        this.metodoPago = pagoIngreso.getFormaPago();
        this.monto = pagoIngreso.getMonto();

        this.doctos = movimientos.stream().map(m -> toSerieFolio(m.getIngresoSerie(), m.getIngresoFolio(), m.getIngresoUuid())).collect(Collectors.joining(", "));
        this.noDoctos = movimientos.size();

        // On the right side the cfdi fields come from the ingreso getters. Association depends on
        // getCobroRealizadoId() being positive, and that id is also kept in cobroPagoRealizadoId.
        this.cfdiId = pagoIngreso.getIngresoId();
        this.cfdiFecha = pagoIngreso.getIngresoFechaExpedicion();
        this.cfdiPagoSerieFolio = pagoIngreso.getIngresoSerieFolio();
        this.cfdiPagoUuid = pagoIngreso.getIngresoUuid();
        this.cfdiStatus = pagoIngreso.getIngresoStatus();
        this.cobroPagoRealizadoId = pagoIngreso.getCobroRealizadoId();
        this.asociado = pagoIngreso.getCobroRealizadoId() > 0;
        this.left = false;
    }

    public CobroPagoConciliador(PagoRealizadoDto pagoRealizado, List<CuentaPorPagarMovimientoDto> movimientos) {
        this.id = pagoRealizado.getId();
        this.beneficiario = pagoRealizado.getBeneficiarioNombre();
        this.fechaPago = pagoRealizado.getFechaPago();
        this.metodoPago = pagoRealizado.getFormaPago();
        this.monto = pagoRealizado.getMonto();
        this.doctos = movimientos.stream().map(m -> toSerieFolio(m.getCuentaCfdiSerie(), m.getCuentaCfdiFolio(), m.getCuentaCfdiUuid())).collect(Collectors.joining(", "));
        this. noDoctos = movimientos.size();

        this.cfdiId = pagoRealizado.getRecibidoId();
        this.cfdiFecha = null;
        this. cfdiPagoSerieFolio = pagoRealizado.getRecibidoSerieFolio();
        this. cfdiPagoUuid = pagoRealizado.getRecibidoUuid();
        this. cfdiStatus = pagoRealizado.getRecibidoStatus();
        // Same rule as the cobro case: a positive getRecibidoId() marks the row associated.
        this.asociado = pagoRealizado.getRecibidoId() > 0;
        this.left = true;
    }

    public CobroPagoConciliador(PagoEgresoDto pagoEgreso, List<MovimientoPagoEgresoDto> movimientos) {
        this.id = pagoEgreso.getId();
        this.beneficiario = pagoEgreso.getEgresoPersonaNombre();
        this.fechaPago = pagoEgreso.getFechaPago();
        this.metodoPago = pagoEgreso.getFormaPago();
        this.monto = pagoEgreso.getMonto();
        this.doctos = movimientos.stream().map(m -> toSerieFolio(m.getEgresoSerie(), m.getEgresoFolio(), m.getEgresoUuid())).collect(Collectors.joining(", "));
        this. noDoctos = movimientos.size();

        this.cfdiId = pagoEgreso.getEgresoId();
        this.cfdiFecha = pagoEgreso.getEgresoFechaExpedicion();
        this. cfdiPagoSerieFolio = pagoEgreso.getEgresoSerieFolio();
        this. cfdiPagoUuid = pagoEgreso.getEgresoUuid();
        this. cfdiStatus = pagoEgreso.getEgresoStatus();
        // Mirrors the ingreso constructor: getPagoRealizadoId() is both stored and used to decide
        // asociado.
        this.cobroPagoRealizadoId = pagoEgreso.getPagoRealizadoId();
        this.asociado = pagoEgreso.getPagoRealizadoId() > 0;
        this.left = false;
    }

    // Serie + folio when either is present, otherwise the UUID
    private String toSerieFolio(String serie, String folio, String uuid) {
        // Each part is trimmed and null becomes empty, so serie " A " with folio null gives "A",
        // and blank serie and folio with uuid null give "". A serie or folio made only of spaces
        // counts as absent.
        return (StringUtils.isNotBlank(serie) || StringUtils.isNotBlank(folio)) ? StringUtils.trimToEmpty(serie) + StringUtils.trimToEmpty(folio) : StringUtils.trimToEmpty(uuid);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBeneficiario() {
        return beneficiario;
    }

    public void setBeneficiario(String beneficiario) {
        this.beneficiario = beneficiario;
    }

    public Date getFechaPago() {
        return fechaPago;
    }

    public void setFechaPago(Date fechaPago) {
        this.fechaPago = fechaPago;
    }

    public String getMetodoPago() {
        return metodoPago;
    }

    public void setMetodoPago(String metodoPago) {
        this.metodoPago = metodoPago;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public String getDoctos() {
        return doctos;
    }

    public void setDoctos(String doctos) {
        this.doctos = doctos;
    }

    public int getNoDoctos() {
        return noDoctos;
    }

    public void setNoDoctos(int noDoctos) {
        this.noDoctos = noDoctos;
    }

    public int getCfdiId() {
        return cfdiId;
    }

    public void setCfdiId(int cfdiId) {
        this.cfdiId = cfdiId;
    }

    public Date getCfdiFecha() {
        return cfdiFecha;
    }

    public void setCfdiFecha(Date cfdiFecha) {
        this.cfdiFecha = cfdiFecha;
    }

    public String getCfdiPagoSerieFolio() {
        return cfdiPagoSerieFolio;
    }

    public void setCfdiPagoSerieFolio(String cfdiPagoSerieFolio) {
        this.cfdiPagoSerieFolio = cfdiPagoSerieFolio;
    }

    public String getCfdiPagoUuid() {
        return cfdiPagoUuid;
    }

    public void setCfdiPagoUuid(String cfdiPagoUuid) {
        this.cfdiPagoUuid = cfdiPagoUuid;
    }

    public String getCfdiStatus() {
        return cfdiStatus;
    }

    public void setCfdiStatus(String cfdiStatus) {
        this.cfdiStatus = cfdiStatus;
    }

    public int getCobroPagoRealizadoId() {
        return cobroPagoRealizadoId;
    }

    public void setCobroPagoRealizadoId(int cobroPagoRealizadoId) {
        this.cobroPagoRealizadoId = cobroPagoRealizadoId;
    }

    public boolean isAsociado() {
        return asociado;
    }

    /**
     * Setting asociado does not touch cfdiId or cobroPagoRealizadoId, so the flag and those ids
     * can drift apart.
     */
    public void setAsociado(boolean asociado) {
        this.asociado = asociado;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }
}
