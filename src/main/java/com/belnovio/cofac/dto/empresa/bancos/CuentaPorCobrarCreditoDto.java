/*
 * Pairs a cuentaDebito record with a cuentaCredito record. Each side is named by an int id and
 * carries its own copy of a concepto and a fecha, and importe holds the amount. Only the credit
 * side has moneda and tipoCambio. The class does no conversion, so importe is whatever the caller
 * sets, and every field is a plain getter/setter pair.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

public class CuentaPorCobrarCreditoDto extends AbstractDto {
    int id;
    Date creacion;

    /**
     * cuentaDebitoId and cuentaCreditoId read 0 until set, and nothing here checks that both are
     * present or that they differ.
     */
    int cuentaDebitoId;
    String cuentaDebitoConcepto;
    Date cuentaDebitoFecha;


    int cuentaCreditoId;
    String cuentaCreditoConcepto;
    Date cuentaCreditoFecha;
    String cuentaCreditoMoneda;
    /**
     * A tipoCambio is kept only for the credit side, and this class has no moneda or tipoCambio
     * for the debit side.
     */
    BigDecimal cuentaCreditoTipoCambio;
    BigDecimal importe;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Date getCreacion() {
        return creacion;
    }

    public void setCreacion(Date creacion) {
        this.creacion = creacion;
    }

    public int getCuentaDebitoId() {
        return cuentaDebitoId;
    }

    public void setCuentaDebitoId(int cuentaDebitoId) {
        this.cuentaDebitoId = cuentaDebitoId;
    }

    public String getCuentaDebitoConcepto() {
        return cuentaDebitoConcepto;
    }

    public void setCuentaDebitoConcepto(String cuentaDebitoConcepto) {
        this.cuentaDebitoConcepto = cuentaDebitoConcepto;
    }

    /**
     * Returns the stored Date object itself, so changes the caller makes to it show up in this
     * DTO; the other Date getters behave the same way.
     */
    public Date getCuentaDebitoFecha() {
        return cuentaDebitoFecha;
    }

    public void setCuentaDebitoFecha(Date cuentaDebitoFecha) {
        this.cuentaDebitoFecha = cuentaDebitoFecha;
    }

    public int getCuentaCreditoId() {
        return cuentaCreditoId;
    }

    public void setCuentaCreditoId(int cuentaCreditoId) {
        this.cuentaCreditoId = cuentaCreditoId;
    }

    public String getCuentaCreditoConcepto() {
        return cuentaCreditoConcepto;
    }

    public void setCuentaCreditoConcepto(String cuentaCreditoConcepto) {
        this.cuentaCreditoConcepto = cuentaCreditoConcepto;
    }

    public Date getCuentaCreditoFecha() {
        return cuentaCreditoFecha;
    }

    public void setCuentaCreditoFecha(Date cuentaCreditoFecha) {
        this.cuentaCreditoFecha = cuentaCreditoFecha;
    }

    public String getCuentaCreditoMoneda() {
        return cuentaCreditoMoneda;
    }

    public void setCuentaCreditoMoneda(String cuentaCreditoMoneda) {
        this.cuentaCreditoMoneda = cuentaCreditoMoneda;
    }

    public BigDecimal getCuentaCreditoTipoCambio() {
        return cuentaCreditoTipoCambio;
    }

    public void setCuentaCreditoTipoCambio(BigDecimal cuentaCreditoTipoCambio) {
        this.cuentaCreditoTipoCambio = cuentaCreditoTipoCambio;
    }

    public BigDecimal getImporte() {
        return importe;
    }

    public void setImporte(BigDecimal importe) {
        this.importe = importe;
    }
}
