/*
 * Serializable bean with a nombre, a naturaleza and a saldo; the constructor sets all three, and
 * plain getters and setters follow for report data to read.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One account of a balance sheet column with its balance.
 */
public class BalanceGeneralCuenta implements Serializable {
    String nombre;
    String naturaleza;
    BigDecimal saldo;

    /**
     * No value is checked, so a null saldo stays null for whatever later sums or prints it.
     */
    public BalanceGeneralCuenta(String nombre, String naturaleza, BigDecimal saldo) {
        this.nombre = nombre;
        this.naturaleza = naturaleza;
        this.saldo = saldo;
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

    public BigDecimal getSaldo() {
        return saldo;
    }

    public void setSaldo(BigDecimal saldo) {
        this.saldo = saldo;
    }
}
