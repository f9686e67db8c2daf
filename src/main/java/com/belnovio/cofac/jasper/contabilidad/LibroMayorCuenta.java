/*
 * Holds one account of a general ledger as a Serializable bean. Its identity is copied from a
 * CuentaContableTreeDto at construction, its opening balance is set later, and its detail list is
 * filled in place.
 */
package com.belnovio.cofac.jasper.contabilidad;

import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One account of the general ledger report: its opening balance and one detail row per period.
 */
public class LibroMayorCuenta implements Serializable {
    String cuenta;
    String nombre;
    String naturaleza;
    BigDecimal saldoInicial;
    /**
     * Created eagerly and exposed without a setter, so callers add rows through getDetalles and
     * the list is never null.
     */
    List<LibroMayorDetalle> detalles = new ArrayList<>();

    /**
     * Reads the DTO once and keeps no reference to it; saldoInicial stays null until
     * setSaldoInicial runs.
     */
    public LibroMayorCuenta(CuentaContableTreeDto cuenta) {
        this.cuenta = cuenta.getCuenta();
        this.nombre = cuenta.getNombre();
        this.naturaleza = cuenta.getNaturaleza();
    }

    public String getCuenta() {
        return cuenta;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNaturaleza() {
        return naturaleza;
    }

    public BigDecimal getSaldoInicial() {
        return saldoInicial;
    }

    public void setSaldoInicial(BigDecimal saldoInicial) {
        this.saldoInicial = saldoInicial;
    }

    public List<LibroMayorDetalle> getDetalles() {
        return detalles;
    }
}
