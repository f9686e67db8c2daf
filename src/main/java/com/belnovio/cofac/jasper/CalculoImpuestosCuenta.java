/*
 * Serializable bean for one account row of a tax calculation: three text fields, five BigDecimal
 * amounts and, beside each amount, an int code. It has no constructor of its own and no logic, so
 * every value arrives through the setters.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One account under a tax concept: its balances and, for each amount, the action (an int code) the
 * report applies to it.
 */
public class CalculoImpuestosCuenta implements Serializable {
    String cuenta;
    String naturaleza;
    String nombre;
    /**
     * With no constructor, the five amounts start as null, and a reader of an unset amount gets
     * null rather than zero.
     */
    BigDecimal saldoInicial;
    BigDecimal cargos;
    BigDecimal abonos;
    /**
     * total and saldoActual are stored as given; nothing here derives them from the other amounts,
     * so a caller that changes cargos or abonos must set them again.
     */
    BigDecimal total;
    BigDecimal saldoActual;
    /**
     * Each Accion field pairs with the amount of the same prefix, saldoInicial with
     * saldoInicialAccion and so on; this class gives the codes no meaning.
     */
    int saldoInicialAccion;
    int cargosAccion;
    int abonosAccion;
    int totalAccion;
    int saldoActualAccion;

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

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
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

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getSaldoActual() {
        return saldoActual;
    }

    public void setSaldoActual(BigDecimal saldoActual) {
        this.saldoActual = saldoActual;
    }

    /**
     * An unset code reads as 0, which cannot be told apart from an explicit 0.
     */
    public int getSaldoInicialAccion() {
        return saldoInicialAccion;
    }

    public void setSaldoInicialAccion(int saldoInicialAccion) {
        this.saldoInicialAccion = saldoInicialAccion;
    }

    public int getCargosAccion() {
        return cargosAccion;
    }

    public void setCargosAccion(int cargosAccion) {
        this.cargosAccion = cargosAccion;
    }

    public int getAbonosAccion() {
        return abonosAccion;
    }

    public void setAbonosAccion(int abonosAccion) {
        this.abonosAccion = abonosAccion;
    }

    public int getTotalAccion() {
        return totalAccion;
    }

    public void setTotalAccion(int totalAccion) {
        this.totalAccion = totalAccion;
    }

    public int getSaldoActualAccion() {
        return saldoActualAccion;
    }

    public void setSaldoActualAccion(int saldoActualAccion) {
        this.saldoActualAccion = saldoActualAccion;
    }
}
