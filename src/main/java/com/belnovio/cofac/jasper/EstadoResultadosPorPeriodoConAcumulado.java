/*
 * Holds one income-statement row as a Serializable bean: an account identity plus two
 * amount-and-percentage pairs, one for the period and one accumulated. The class stores the
 * percentages as given and never derives them from the amounts.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One account row of the income statement: the period amount and the year-to-date amount, each with its percentage of total income.
 */
public class EstadoResultadosPorPeriodoConAcumulado implements Serializable {
    /**
     * A primitive, so an unset id reads as 0 rather than null.
     */
    int id;
    String cuenta;
    String nombre;
    String naturaleza;
    /**
     * periodo pairs with periodoPorcentaje, and acumulado pairs with acumuladoPorcentaje. Each
     * field is set separately, so changing an amount leaves its percentage stale until that
     * percentage is set again.
     */
    BigDecimal periodo;
    BigDecimal periodoPorcentaje;
    BigDecimal acumulado;
    BigDecimal acumuladoPorcentaje;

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

    public BigDecimal getPeriodo() {
        return periodo;
    }

    public void setPeriodo(BigDecimal periodo) {
        this.periodo = periodo;
    }

    public BigDecimal getPeriodoPorcentaje() {
        return periodoPorcentaje;
    }

    public void setPeriodoPorcentaje(BigDecimal periodoPorcentaje) {
        this.periodoPorcentaje = periodoPorcentaje;
    }

    public BigDecimal getAcumulado() {
        return acumulado;
    }

    public void setAcumulado(BigDecimal acumulado) {
        this.acumulado = acumulado;
    }

    public BigDecimal getAcumuladoPorcentaje() {
        return acumuladoPorcentaje;
    }

    public void setAcumuladoPorcentaje(BigDecimal acumuladoPorcentaje) {
        this.acumuladoPorcentaje = acumuladoPorcentaje;
    }
}
