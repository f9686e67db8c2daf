/*
 * One detail row of a tax calculation, built from a received payment, an account receivable or a
 * made payment. Each source has a two-argument constructor that leaves the base null and a
 * three-argument one that sets it. Every row copies the date, person name and concept from its
 * source.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * There is no empty constructor, so every row comes from one of the three sources.
 */
public class CalculoComprobanteDto implements Serializable {
    /**
     * Fecha del evento causal
     */
    Date fecha;
    /**
     * Nombre de la persona relacionada
     */
    String persona;
    /**
     * Concepto del movimiento
     */
    String concepto;
    /**
     * Monto del movimiento
     */
    BigDecimal monto;
    /**
     * Base de impuestos
     */
    BigDecimal base;

    /**
     * Delegates with a null base, so getBase returns null rather than zero for such rows.
     */
    public CalculoComprobanteDto(CobroRealizadoDto cobro, BigDecimal monto) {
        this(cobro, monto, null);
    }

    public CalculoComprobanteDto(CobroRealizadoDto cobro, BigDecimal monto, BigDecimal base) {
        this.fecha = cobro.getFechaPago();
        // trimToEmpty turns a null name into an empty string and strips surrounding spaces.
        this.persona = StringUtils.trimToEmpty(cobro.getClienteNombre());
        this.concepto = cobro.getConcepto();
        this.monto = monto;
        this.base = base;
    }

    /**
     * Unlike cobros and pagos, the date for this source comes from getFecha, not getFechaPago.
     */
    public CalculoComprobanteDto(CuentaPorCobrarDto cobro, BigDecimal monto) {
        this(cobro, monto, null);
    }

    public CalculoComprobanteDto(CuentaPorCobrarDto cobro, BigDecimal monto, BigDecimal base) {
        this.fecha = cobro.getFecha();
        // The name is copied untrimmed, so persona can be null or padded for this source.
        this.persona = cobro.getClienteNombre();
        this.concepto = cobro.getConcepto();
        this.monto = monto;
        this.base = base;
    }

    public CalculoComprobanteDto(PagoRealizadoDto pago, BigDecimal monto) {
        this(pago, monto, null);
    }

    public CalculoComprobanteDto(PagoRealizadoDto pago, BigDecimal monto, BigDecimal base) {
        this.fecha = pago.getFechaPago();
        // The person here is the beneficiary, trimmed to empty like the cobro name.
        this.persona = StringUtils.trimToEmpty(pago.getBeneficiarioNombre());
        this.concepto = pago.getConcepto();
        this.monto = monto;
        this.base = base;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public String getPersona() {
        return persona;
    }

    public void setPersona(String persona) {
        this.persona = persona;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public BigDecimal getBase() {
        return base;
    }

    public void setBase(BigDecimal base) {
        this.base = base;
    }
}
