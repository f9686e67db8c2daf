/*
 * Read-only snapshot of a comprobante's fecha, persona, concepto, monto and base, taken at
 * construction for a report to read through getters.
 */
package com.belnovio.cofac.jasper;

import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One CFDI line under a direct calculation concept, copied from the calculation's comprobante.
 */
public class CalculoImpuestosDirectoCfdi implements Serializable {
    Date fecha;
    String persona;
    String concepto;
    BigDecimal monto;
    BigDecimal base;

    /**
     * Copies the values once, so later changes to the comprobante's fields do not reach this
     * object; a null comprobante throws NullPointerException, and with no setters the values stay
     * as copied.
     */
    public CalculoImpuestosDirectoCfdi(CalculoComprobanteDto comprobante) {
        this.fecha = comprobante.getFecha();
        this.persona = comprobante.getPersona();
        this.concepto = comprobante.getConcepto();
        this.monto = comprobante.getMonto();
        this.base = comprobante.getBase();
    }

    public Date getFecha() {
        return fecha;
    }

    public String getPersona() {
        return persona;
    }

    public String getConcepto() {
        return concepto;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public BigDecimal getBase() {
        return base;
    }
}
