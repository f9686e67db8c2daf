/*
 * Holds one employee's balance row: identity, hire date, periodicity, and paired employee and
 * company amounts for starting balance, contributions, withdrawals and balance, plus interest.
 * Each amount is stored exactly as set; no method here derives one from another or checks that
 * they add up. The class is Serializable and has only accessors.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

public class SaldoMovimientosNominaDtoSupport implements Serializable {
    /**
     * empleadoId and noEmpleado are separate ints, both 0 until set; empleado is a plain string.
     */
    int empleadoId;
    int noEmpleado;
    String empleado;
    LocalDate fechaIngreso;
    String periodicidad;
    /**
     * Starting balances for the employee and company sides, null until a setter runs.
     */
    BigDecimal saldoInicialEmpleado;
    BigDecimal saldoInicialEmpresa;
    /**
     * Contributions, again split into employee and company parts.
     */
    BigDecimal aporteEmpleado;
    BigDecimal aporteEmpresa;
    /**
     * Withdrawal amounts, per side.
     */
    BigDecimal entregaEmpleado;
    BigDecimal entregaEmpresa;
    /**
     * Balance values are stored, not computed from the starting balance, contributions and
     * withdrawals, so they hold whatever the caller put there.
     */
    BigDecimal saldoEmpleado;
    BigDecimal saldoEmpresa;
    /**
     * A single interest amount, not split by side.
     */
    BigDecimal intereses;

    public SaldoMovimientosNominaDtoSupport() {
    }

    public int getEmpleadoId() {
        return empleadoId;
    }

    public void setEmpleadoId(int empleadoId) {
        this.empleadoId = empleadoId;
    }

    public int getNoEmpleado() {
        return noEmpleado;
    }

    public void setNoEmpleado(int noEmpleado) {
        this.noEmpleado = noEmpleado;
    }

    public String getEmpleado() {
        return empleado;
    }

    public void setEmpleado(String empleado) {
        this.empleado = empleado;
    }

    public LocalDate getFechaIngreso() {
        return fechaIngreso;
    }

    public void setFechaIngreso(LocalDate fechaIngreso) {
        this.fechaIngreso = fechaIngreso;
    }

    public String getPeriodicidad() {
        return periodicidad;
    }

    public void setPeriodicidad(String periodicidad) {
        this.periodicidad = periodicidad;
    }

    public BigDecimal getSaldoInicialEmpleado() {
        return saldoInicialEmpleado;
    }

    public void setSaldoInicialEmpleado(BigDecimal saldoInicialEmpleado) {
        this.saldoInicialEmpleado = saldoInicialEmpleado;
    }

    public BigDecimal getSaldoInicialEmpresa() {
        return saldoInicialEmpresa;
    }

    public void setSaldoInicialEmpresa(BigDecimal saldoInicialEmpresa) {
        this.saldoInicialEmpresa = saldoInicialEmpresa;
    }

    public BigDecimal getAporteEmpleado() {
        return aporteEmpleado;
    }

    public void setAporteEmpleado(BigDecimal aporteEmpleado) {
        this.aporteEmpleado = aporteEmpleado;
    }

    public BigDecimal getAporteEmpresa() {
        return aporteEmpresa;
    }

    public void setAporteEmpresa(BigDecimal aporteEmpresa) {
        this.aporteEmpresa = aporteEmpresa;
    }

    public BigDecimal getEntregaEmpleado() {
        return entregaEmpleado;
    }

    public void setEntregaEmpleado(BigDecimal entregaEmpleado) {
        this.entregaEmpleado = entregaEmpleado;
    }

    public BigDecimal getEntregaEmpresa() {
        return entregaEmpresa;
    }

    public void setEntregaEmpresa(BigDecimal entregaEmpresa) {
        this.entregaEmpresa = entregaEmpresa;
    }

    public BigDecimal getSaldoEmpleado() {
        return saldoEmpleado;
    }

    public void setSaldoEmpleado(BigDecimal saldoEmpleado) {
        this.saldoEmpleado = saldoEmpleado;
    }

    public BigDecimal getSaldoEmpresa() {
        return saldoEmpresa;
    }

    public void setSaldoEmpresa(BigDecimal saldoEmpresa) {
        this.saldoEmpresa = saldoEmpresa;
    }

    public BigDecimal getIntereses() {
        return intereses;
    }

    public void setIntereses(BigDecimal intereses) {
        this.intereses = intereses;
    }
}
