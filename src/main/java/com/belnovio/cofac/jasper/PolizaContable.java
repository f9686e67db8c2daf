/*
 * Holds one accounting póliza as a Serializable bean: header fields, totals, and two child lists
 * (movements and linked CFDI) that a report can iterate as nested data. Every field is set through
 * a setter after the no-argument constructor, and nothing here checks that totalCargo and
 * totalAbono match the movements.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A póliza of the accounting reports with its movements and related CFDI.
 */
public class PolizaContable implements Serializable {
    Date fecha;
    String tipo;
    /**
     * ejercicio and mes are primitive ints that default to 0 until set, so a póliza that never had
     * them set reads as period 0.
     */
    int ejercicio;
    int mes;
    int numero;
    String concepto;
    BigDecimal totalCargo;
    BigDecimal totalAbono;
    /**
     * Both lists start null, unlike the collections in LibroMayorCuenta and Empleado, so either
     * consumers handle a missing list or callers always set one.
     */
    List<PolizaMovimiento> movimientos;
    List<PolizaCfdi> cfdis;

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getEjercicio() {
        return ejercicio;
    }

    public void setEjercicio(int ejercicio) {
        this.ejercicio = ejercicio;
    }

    public int getMes() {
        return mes;
    }

    public void setMes(int mes) {
        this.mes = mes;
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

    public BigDecimal getTotalCargo() {
        return totalCargo;
    }

    public void setTotalCargo(BigDecimal totalCargo) {
        this.totalCargo = totalCargo;
    }

    public BigDecimal getTotalAbono() {
        return totalAbono;
    }

    public void setTotalAbono(BigDecimal totalAbono) {
        this.totalAbono = totalAbono;
    }

    public List<PolizaMovimiento> getMovimientos() {
        return movimientos;
    }

    public void setMovimientos(List<PolizaMovimiento> movimientos) {
        this.movimientos = movimientos;
    }

    public List<PolizaCfdi> getCfdis() {
        return cfdis;
    }

    public void setCfdis(List<PolizaCfdi> cfdis) {
        this.cfdis = cfdis;
    }
}
