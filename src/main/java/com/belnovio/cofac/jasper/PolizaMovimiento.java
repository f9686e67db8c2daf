/*
 * Holds one movement line of a póliza as a Serializable bean set field by field. cargo and abono
 * are stored independently, and nothing here keeps one of them zero or ties them to the póliza
 * totals.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One movement of a PolizaContable.
 */
public class PolizaMovimiento implements Serializable {
    /**
     * Primitive int, so an unset number reads as 0.
     */
    int numero;
    String cuenta;
    String nombre;
    /**
     * Copied as given alongside cuenta and nombre, so the row itself carries the account's nature
     * next to its amounts.
     */
    String naturaleza;
    String concepto;
    /**
     * Free text with no format enforced here.
     */
    String referencia;
    BigDecimal cargo;
    BigDecimal abono;

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getCuenta() {
        return cuenta;
    }

    public void setCuenta(String cuenta) {
        this.cuenta = cuenta;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNaturaleza() {
        return naturaleza;
    }

    public void setNaturaleza(String naturaleza) {
        this.naturaleza = naturaleza;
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
