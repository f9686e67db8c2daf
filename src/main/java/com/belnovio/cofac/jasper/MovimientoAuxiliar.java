/*
 * Holds one row of the auxiliary ledger as a Serializable bean, built in one step through its
 * eleven-argument constructor, with setters for later changes. The tipo field decides which of the
 * other fields carry meaning for the row, so a report reading it must branch on tipo before using
 * fecha, the descriptions or the amounts.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of the auxiliary ledger report. tipo 1 opens an account with its initial balance (or, all else null, is a blank separator), 2 is a movement, 3 an account total and 4 the final total.
 */
public class MovimientoAuxiliar implements Serializable {
    /**
     * A plain int with no validation here, so any value is stored exactly as passed.
     */
    int tipo;
    /**
     * polizaId and numero are primitives, so rows without a póliza, such as openings, totals and
     * separators, must still pass some int for them.
     */
    int polizaId;
    String cuenta;
    Date fecha;
    String tipoMovimiento;
    int numero;
    String descripcion1;
    String descripcion2;
    BigDecimal cargo;
    BigDecimal abono;
    /**
     * Carried as passed; the constructor never computes it from cargo and abono.
     */
    BigDecimal saldoActual;

    /**
     * Takes the fields in declaration order. Several adjacent parameters share a type: two Strings
     * for the descriptions, and three BigDecimals for cargo, abono and saldoActual. Swapping any
     * of them still compiles, so callers must keep this order.
     */
    public MovimientoAuxiliar(int tipo, int polizaId, String cuenta, Date fecha, String tipoMovimiento, int numero, String descripcion1, String descripcion2, BigDecimal cargo, BigDecimal abono, BigDecimal saldoActual) {
        this.tipo = tipo;
        this.polizaId = polizaId;
        this.cuenta = cuenta;
        this.fecha = fecha;
        this.tipoMovimiento = tipoMovimiento;
        this.numero = numero;
        this.descripcion1 = descripcion1;
        this.descripcion2 = descripcion2;
        this.cargo = cargo;
        this.abono = abono;
        this.saldoActual = saldoActual;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public int getPolizaId() {
        return polizaId;
    }

    public void setPolizaId(int polizaId) {
        this.polizaId = polizaId;
    }

    public String getCuenta() {
        return cuenta;
    }

    public void setCuenta(String cuenta) {
        this.cuenta = cuenta;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public String getTipoMovimiento() {
        return tipoMovimiento;
    }

    public void setTipoMovimiento(String tipoMovimiento) {
        this.tipoMovimiento = tipoMovimiento;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getDescripcion1() {
        return descripcion1;
    }

    public void setDescripcion1(String descripcion1) {
        this.descripcion1 = descripcion1;
    }

    public String getDescripcion2() {
        return descripcion2;
    }

    public void setDescripcion2(String descripcion2) {
        this.descripcion2 = descripcion2;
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

    public BigDecimal getSaldoActual() {
        return saldoActual;
    }

    public void setSaldoActual(BigDecimal saldoActual) {
        this.saldoActual = saldoActual;
    }
}
