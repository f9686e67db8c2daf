/*
 * Plain mutable holder that pairs a document reference (serieFolio, uuid) and a payment date with
 * two payment slots. The Uno slot carries an id, formaPagoUno, monedaUno, tipoCambioUno and
 * montoUno, while the Dos slot has only an id, formaPagoDos and montoDos. It is not Serializable
 * and has no logic beyond getters and setters.
 */
package com.belnovio.cofac.dto.empresa.bancos.support;

import java.math.BigDecimal;
import java.util.Date;

public class AsociarCobroFactorajeDtoSupport {
    String serieFolio,uuid;
    Date fechaPago;
    /**
     * Slot ids are primitive ints, so an unset slot reads as 0 rather than null, and a caller
     * cannot tell an unset id from an explicit 0.
     */
    int pagoIngresoUnoId;
    String formaPagoUno, monedaUno;
    BigDecimal tipoCambioUno, montoUno;

    /**
     * This slot has no moneda or tipoCambio of its own; montoDos is stored as given, with no
     * currency attached to it here.
     */
    int pagoIngresoDosId;
    String formaPagoDos;
    BigDecimal montoDos;

    public String getSerieFolio() {
        return serieFolio;
    }

    public void setSerieFolio(String serieFolio) {
        this.serieFolio = serieFolio;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getFechaPago() {
        return fechaPago;
    }

    public void setFechaPago(Date fechaPago) {
        this.fechaPago = fechaPago;
    }

    public int getPagoIngresoUnoId() {
        return pagoIngresoUnoId;
    }

    public void setPagoIngresoUnoId(int pagoIngresoUnoId) {
        this.pagoIngresoUnoId = pagoIngresoUnoId;
    }

    public String getFormaPagoUno() {
        return formaPagoUno;
    }

    public void setFormaPagoUno(String formaPagoUno) {
        this.formaPagoUno = formaPagoUno;
    }

    public String getMonedaUno() {
        return monedaUno;
    }

    public void setMonedaUno(String monedaUno) {
        this.monedaUno = monedaUno;
    }

    public BigDecimal getTipoCambioUno() {
        return tipoCambioUno;
    }

    public void setTipoCambioUno(BigDecimal tipoCambioUno) {
        this.tipoCambioUno = tipoCambioUno;
    }

    public BigDecimal getMontoUno() {
        return montoUno;
    }

    public void setMontoUno(BigDecimal montoUno) {
        this.montoUno = montoUno;
    }

    public int getPagoIngresoDosId() {
        return pagoIngresoDosId;
    }

    public void setPagoIngresoDosId(int pagoIngresoDosId) {
        this.pagoIngresoDosId = pagoIngresoDosId;
    }

    public String getFormaPagoDos() {
        return formaPagoDos;
    }

    public void setFormaPagoDos(String formaPagoDos) {
        this.formaPagoDos = formaPagoDos;
    }

    public BigDecimal getMontoDos() {
        return montoDos;
    }

    public void setMontoDos(BigDecimal montoDos) {
        this.montoDos = montoDos;
    }
}
