/*
 * Serializable bean holding a concept's nombre, its monto and the CalculoImpuestosDirectoCfdi
 * lines listed under it.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One concept of the direct tax calculation with its amount and the CFDI that make it up.
 */
public class CalculoImpuestosDirectoConcepto implements Serializable {
    String nombre;
    /**
     * monto is stored as given and never summed from cfdis; for example, lines of 10 and 20 leave
     * it unchanged unless setMonto is called.
     */
    BigDecimal monto;
    List<CalculoImpuestosDirectoCfdi> cfdis;

    /**
     * The list starts empty and mutable, so callers add through getCfdis.
     */
    public CalculoImpuestosDirectoConcepto(String nombre, BigDecimal monto) {
        this.nombre = nombre;
        this.monto = monto;
        this.cfdis = new ArrayList<>();
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public BigDecimal getMonto() {
        return monto;
    }

    public void setMonto(BigDecimal monto) {
        this.monto = monto;
    }

    public List<CalculoImpuestosDirectoCfdi> getCfdis() {
        return cfdis;
    }

    /**
     * Stores the reference as given; after passing null, getCfdis returns null, so callers that
     * add through it must handle that case.
     */
    public void setCfdis(List<CalculoImpuestosDirectoCfdi> cfdis) {
        this.cfdis = cfdis;
    }
}
