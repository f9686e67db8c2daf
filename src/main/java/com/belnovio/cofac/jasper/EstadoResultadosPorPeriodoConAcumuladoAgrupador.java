/*
 * Mutable bean for a grouping row of the period-with-accumulated income statement: an id, account
 * and name, period and accumulated totals with percentages, and the list of child rows under it.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class EstadoResultadosPorPeriodoConAcumuladoAgrupador implements Serializable {
    /**
     * Primitive int, so an unset id reads as 0 rather than null.
     */
    int id;
    String cuenta;
    String nombre;
    /**
     * Totals and percentages are independent fields; none is summed from cuentas, so they stay as
     * set even if the child list changes.
     */
    BigDecimal periodoTotal;
    BigDecimal periodoPorcentaje;
    BigDecimal acumuladoTotal;
    BigDecimal acumuladoPorcentaje;
    List<EstadoResultadosPorPeriodoConAcumulado> cuentas;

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

    public BigDecimal getPeriodoTotal() {
        return periodoTotal;
    }

    public void setPeriodoTotal(BigDecimal periodoTotal) {
        this.periodoTotal = periodoTotal;
    }

    public BigDecimal getPeriodoPorcentaje() {
        return periodoPorcentaje;
    }

    public void setPeriodoPorcentaje(BigDecimal periodoPorcentaje) {
        this.periodoPorcentaje = periodoPorcentaje;
    }

    public BigDecimal getAcumuladoTotal() {
        return acumuladoTotal;
    }

    public void setAcumuladoTotal(BigDecimal acumuladoTotal) {
        this.acumuladoTotal = acumuladoTotal;
    }

    public BigDecimal getAcumuladoPorcentaje() {
        return acumuladoPorcentaje;
    }

    public void setAcumuladoPorcentaje(BigDecimal acumuladoPorcentaje) {
        this.acumuladoPorcentaje = acumuladoPorcentaje;
    }

    public List<EstadoResultadosPorPeriodoConAcumulado> getCuentas() {
        return cuentas;
    }

    /**
     * Keeps the caller's list by reference; cuentas is null until this is called, so readers must
     * allow for that.
     */
    public void setCuentas(List<EstadoResultadosPorPeriodoConAcumulado> cuentas) {
        this.cuentas = cuentas;
    }
}
