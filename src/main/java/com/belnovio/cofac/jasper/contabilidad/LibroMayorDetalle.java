/*
 * Holds one period row of a ledger account as a Serializable bean set field by field: the date
 * range desde to hasta, the period's cargos and abonos, the closing saldo, and the running totals.
 * Nothing here computes saldo or the accumulated sums, so whoever fills the rows must carry them
 * forward from one row to the next.
 */
package com.belnovio.cofac.jasper.contabilidad;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * One period of an account in the general ledger report: its range, movements, closing balance
 * and the sums accumulated since the first period.
 */
public class LibroMayorDetalle implements Serializable {
    String cuenta;
    String naturaleza;
    /**
     * LocalDateTime values are immutable, so unlike the Date fields in other rows they cannot be
     * changed through a shared reference.
     */
    LocalDateTime desde;
    LocalDateTime hasta;
    String concepto;
    BigDecimal cargos;
    BigDecimal abonos;
    BigDecimal saldo;
    /**
     * Running sums across the rows of one account. For example, with cargos of 100 in the first
     * period and 40 in the second, the second row carries cargosAcumulados of 140, and whoever
     * builds the rows must supply that value.
     */
    BigDecimal cargosAcumulados;
    BigDecimal abonosAcumulados;

    public String getCuenta() {
        return cuenta;
    }

    public void setCuenta(String cuenta) {
        this.cuenta = cuenta;
    }

    public String getNaturaleza() {
        return naturaleza;
    }

    public void setNaturaleza(String naturaleza) {
        this.naturaleza = naturaleza;
    }

    public LocalDateTime getDesde() {
        return desde;
    }

    public void setDesde(LocalDateTime desde) {
        this.desde = desde;
    }

    public LocalDateTime getHasta() {
        return hasta;
    }

    public void setHasta(LocalDateTime hasta) {
        this.hasta = hasta;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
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

    public BigDecimal getSaldo() {
        return saldo;
    }

    public void setSaldo(BigDecimal saldo) {
        this.saldo = saldo;
    }

    public BigDecimal getCargosAcumulados() {
        return cargosAcumulados;
    }

    public void setCargosAcumulados(BigDecimal cargosAcumulados) {
        this.cargosAcumulados = cargosAcumulados;
    }

    public BigDecimal getAbonosAcumulados() {
        return abonosAcumulados;
    }

    public void setAbonosAcumulados(BigDecimal abonosAcumulados) {
        this.abonosAcumulados = abonosAcumulados;
    }
}
