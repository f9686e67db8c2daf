/*
 * Serializable bean that groups BalanceGeneralCuenta entries under a nombre and a naturaleza, with
 * a total kept in its own field.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of accounts of a balance sheet column with its total.
 */
public class BalanceGeneralGrupo implements Serializable {
    String nombre;
    String naturaleza;
    /**
     * Starts at zero and is never derived from cuentas in this class; for accounts of 100.00 and
     * 50.00 the total reads 150.00 only after a caller sets it.
     */
    BigDecimal total = BigDecimal.ZERO;
    List<BalanceGeneralCuenta> cuentas;

    public BalanceGeneralGrupo(String nombre, String naturaleza) {
        this.nombre = nombre;
        this.naturaleza = naturaleza;
        // The list starts empty and mutable, so accounts can be added through getCuentas.
        this.cuentas = new ArrayList<>();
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

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public List<BalanceGeneralCuenta> getCuentas() {
        return cuentas;
    }

    public void setCuentas(List<BalanceGeneralCuenta> cuentas) {
        // Stores the reference without copying, so later changes to the passed list show up in the
        // group.
        this.cuentas = cuentas;
    }
}
