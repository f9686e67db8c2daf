/*
 * Carries one printable line of a tax calculation as a Serializable bean, either built empty and
 * filled through setters or built in one step through a constructor. The short constructor
 * delegates to the full one, so every field assignment lives in one place.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One line of a tax calculation report: a name, the operation that joins it to the lines above
 * ("+", "-", "="), up to two amounts, and whether the line is highlighted.
 */
public class CalculoImpuestosPar implements Serializable {
    String nombre;
    /**
     * Free text that is never validated here; null means the line has no operation, which is how
     * the three-argument constructor sets it.
     */
    String operacion;
    BigDecimal valor1;
    BigDecimal valor2;
    /**
     * Defaults to false when the no-argument constructor is used, and only setResaltar changes it
     * after that.
     */
    boolean resaltar;

    public CalculoImpuestosPar() {
    }

    /**
     * A line with no operation and only the first amount.
     */
    public CalculoImpuestosPar(String nombre, BigDecimal valor1, boolean resaltar) {
        this(nombre, null, valor1, null, resaltar);
    }

    public CalculoImpuestosPar(String nombre, String operacion, BigDecimal valor1, BigDecimal valor2, boolean resaltar) {
        this.nombre = nombre;
        this.operacion = operacion;
        this.valor1 = valor1;
        this.valor2 = valor2;
        this.resaltar = resaltar;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getOperacion() {
        return operacion;
    }

    public void setOperacion(String operacion) {
        this.operacion = operacion;
    }

    public BigDecimal getValor1() {
        return valor1;
    }

    public void setValor1(BigDecimal valor1) {
        this.valor1 = valor1;
    }

    public BigDecimal getValor2() {
        return valor2;
    }

    public void setValor2(BigDecimal valor2) {
        this.valor2 = valor2;
    }

    public boolean isResaltar() {
        return resaltar;
    }

    public void setResaltar(boolean resaltar) {
        this.resaltar = resaltar;
    }
}
