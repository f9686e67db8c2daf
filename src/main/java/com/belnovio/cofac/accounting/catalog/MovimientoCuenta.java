/*
 * Mutable holder for one account movement: account and policy ids, month, date, type, number,
 * concept, reference, and separate charge and credit amounts, each exposed through a getter and
 * setter.
 */
package com.belnovio.cofac.accounting.catalog;

import java.math.BigDecimal;
import java.util.Date;

final class MovimientoCuenta {
    
    /**
     * Stored as primitives, so an unset id, month, type or number reads as 0 rather than null.
     */
    int cuentaId;
    int polizaId;
    /**
     * MovimientoCuentaMapper sets neither mes nor polizaId, so rows built there keep 0 in both.
     */
    int mes;
    Date fecha;
    int tipo;
    int numero;
    String concepto;
    String referencia;
    /**
     * cargo and abono are held as two amounts rather than one signed value; either is null when
     * its source column is NULL.
     */
    BigDecimal cargo;
    BigDecimal abono;
    /**
     * Supplied by the constructor and fixed for the object's life; no getter or setter exposes it.
     */
    final ReportesContabilidad fuente;
    
    /**
     * Only constructor; every other field starts at its default, 0 or null, until a setter runs.
     */
    MovimientoCuenta(ReportesContabilidad fuente) {
        this.fuente = fuente;
    }
    
    public int getCuentaId() {
        return cuentaId;
    }
    
    public void setCuentaId(int cuentaId) {
        this.cuentaId = cuentaId;
    }
    
    public int getPolizaId() {
        return polizaId;
    }
    
    public void setPolizaId(int polizaId) {
        this.polizaId = polizaId;
    }
    
    public int getMes() {
        return mes;
    }
    
    public void setMes(int i) {
        this.mes = i;
    }
    
    public Date getFecha() {
        return fecha;
    }
    
    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }
    
    public int getTipo() {
        return tipo;
    }
    
    public void setTipo(int i) {
        this.tipo = i;
    }
    
    public int getNumero() {
        return numero;
    }
    
    public void setNumero(int numero) {
        this.numero = numero;
    }
    
    public String getConcepto() {
        return concepto;
    }
    
    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }
    
    public String getReferencia() {
        return referencia;
    }
    
    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }
    
    public BigDecimal getCargo() {
        return cargo;
    }
    
    public void setCargo(BigDecimal cargo) {
        this.cargo = cargo;
    }
    
    public BigDecimal getAbono() {
        return abono;
    }
    
    public void setAbono(BigDecimal abono) {
        this.abono = abono;
    }
}
