/*
 * Holds one record of eight mutable fields: five int identifiers and the BigDecimal amounts
 * saldoFavor, monto and remanente, each read and written through a plain getter and setter.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class CompensacionNominaDto extends AbstractDto {
    /**
     * The ints start at 0 and the BigDecimals at null after the no-argument constructor.
     */
    int id;
    int empleadoId;
    int calculoId;
    int nominaId;
    int anio;
    /**
     * The three amounts are stored independently; setting monto does not recompute remanente from
     * saldoFavor, so callers must set all three consistently themselves.
     */
    BigDecimal saldoFavor;
    BigDecimal monto;
    BigDecimal remanente;

    public CompensacionNominaDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEmpleadoId() {
        return empleadoId;
    }

    public void setEmpleadoId(int empleadoId) {
        this.empleadoId = empleadoId;
    }

    public int getCalculoId() {
        return calculoId;
    }

    public void setCalculoId(int calculoId) {
        this.calculoId = calculoId;
    }

    public int getNominaId() {
        return nominaId;
    }

    public void setNominaId(int nominaId) {
        this.nominaId = nominaId;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public BigDecimal getSaldoFavor() {
        return saldoFavor;
    }

    public void setSaldoFavor(BigDecimal saldoFavor) {
        this.saldoFavor = saldoFavor;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public BigDecimal getRemanente() {
        return remanente;
    }

    public void setRemanente(BigDecimal remanente) {
        this.remanente = remanente;
    }

}
