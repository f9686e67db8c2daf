/*
 * Holds one row of a trial balance as a Serializable bean with a setter for every column. No
 * balance arithmetic happens here, so whoever fills the row decides how saldoActual relates to
 * saldoInicial, cargos and abonos.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One account row of the trial balance report; mayor marks a top-level account.
 */
public class CuentaBalanzaComprobacion implements Serializable {
    /**
     * Defaults to 0 when never set, since it is a primitive int.
     */
    int id;
    String cuenta;
    String nombre;
    /**
     * Stored as given and never interpreted by the class, so the sign convention of the balances
     * is left to whoever fills the row.
     */
    String naturaleza;
    boolean mayor;
    /**
     * The amount fields start null, not zero, until their setters run, so a row left partly filled
     * carries nulls into the report.
     */
    BigDecimal saldoInicial;
    BigDecimal cargos;
    BigDecimal abonos;
    BigDecimal saldoActual;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public boolean isMayor() {
        return mayor;
    }

    public void setMayor(boolean mayor) {
        this.mayor = mayor;
    }

    public BigDecimal getSaldoInicial() {
        return saldoInicial;
    }

    public void setSaldoInicial(BigDecimal saldoInicial) {
        this.saldoInicial = saldoInicial;
    }

    public BigDecimal getCargos() {
        return cargos;
    }

    public void setCargos(BigDecimal cargos) {
        this.cargos = cargos;
    }

    public BigDecimal getAbonos() {
        return abonos;
    }

    public void setAbonos(BigDecimal abonos) {
        this.abonos = abonos;
    }

    public BigDecimal getSaldoActual() {
        return saldoActual;
    }

    public void setSaldoActual(BigDecimal saldoActual) {
        this.saldoActual = saldoActual;
    }
}
