/*
 * Holds one payroll adjustment period: its year, periodicity, period number and label, a
 * calculated flag, a date range and an amount. Equality and hashing look only at the period
 * number, so a Set or Map key treats any two instances with the same periodo as one entry.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.math.BigDecimal;
import java.time.LocalDate;

public class PeriodoNominaAjusteDto {
    int anio;
    String periodicidad;
    int periodo;
    String periodoStr;
    boolean calculado;
    LocalDate desde;
    LocalDate hasta;
    BigDecimal monto;

    public PeriodoNominaAjusteDto() {
        super();
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public String getPeriodicidad() {
        return periodicidad;
    }

    public void setPeriodicidad(String periodicidad) {
        this.periodicidad = periodicidad;
    }

    public int getPeriodo() {
        return periodo;
    }

    public void setPeriodo(int periodo) {
        this.periodo = periodo;
    }

    public String getPeriodoStr() {
        return periodoStr;
    }

    public void setPeriodoStr(String periodoStr) {
        this.periodoStr = periodoStr;
    }

    public boolean isCalculado() {
        return calculado;
    }

    public void setCalculado(boolean calculado) {
        this.calculado = calculado;
    }

    public LocalDate getDesde() {
        return desde;
    }

    public void setDesde(LocalDate desde) {
        this.desde = desde;
    }

    public LocalDate getHasta() {
        return hasta;
    }

    public void setHasta(LocalDate hasta) {
        this.hasta = hasta;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    @Override
    public int hashCode() {
        // Returns periodo itself, which agrees with equals, since equal objects share periodo and
        // therefore hash alike.
        return periodo;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only periodo: two objects with periodo 3 but different anio or monto are equal,
        // and a HashSet would keep just the first one added.
        if (o instanceof PeriodoNominaAjusteDto) {
            return getPeriodo() == ((PeriodoNominaAjusteDto) o).getPeriodo();
        } else {
            return false;
        }
    }
}
