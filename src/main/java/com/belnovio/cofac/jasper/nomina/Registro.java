/*
 * Holds one payroll concept line as a Serializable bean. clave and descripcion are fixed by the
 * constructor, while monto alone can be changed through setMonto, so an amount can be adjusted
 * without rebuilding the line.
 */
package com.belnovio.cofac.jasper.nomina;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One perception or deduction of the payroll report: concept key, description and amount.
 */
public class Registro implements Serializable {
    String clave;
    String descripcion;
    BigDecimal monto;

    public Registro(String clave, String descripcion, BigDecimal monto) {
        this.clave = clave;
        this.descripcion = descripcion;
        this.monto = monto;
    }

    public String getClave() {
        return clave;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }
}
