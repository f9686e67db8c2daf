/*
 * Mutable holder of a printer situation plus three printer strings: a type, a ticket printer and a
 * normal printer. Only situacion is set by the constructor, so tipoImpresora, impresoraTicket and
 * impresoraNormal stay null until their setters run. Unlike the report classes beside it, it does
 * not implement Serializable.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

public class SituacionImpresoraSupport {

    String situacion;
    String tipoImpresora;
    String impresoraTicket;
    String impresoraNormal;

    public SituacionImpresoraSupport(String situacion) {
        this.situacion = situacion;
    }

    public String getSituacion() {
        return situacion;
    }

    public void setSituacion(String situacion) {
        this.situacion = situacion;
    }

    public String getTipoImpresora() {
        return tipoImpresora;
    }

    public void setTipoImpresora(String tipoImpresora) {
        this.tipoImpresora = tipoImpresora;
    }

    public String getImpresoraTicket() {
        return impresoraTicket;
    }

    public void setImpresoraTicket(String impresoraTicket) {
        this.impresoraTicket = impresoraTicket;
    }

    public String getImpresoraNormal() {
        return impresoraNormal;
    }

    public void setImpresoraNormal(String impresoraNormal) {
        this.impresoraNormal = impresoraNormal;
    }
}
