/*
 * Holds one named group of tax-calculation concepts with a single amount, as a plain Serializable
 * bean read through its getters; nothing here computes monto from conceptos, so whoever fills the
 * group must keep the total and the list consistent.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * A group of tax concepts (e.g. "Ingresos Acumulables") with its total.
 */
public class CalculoImpuestosGrupo implements Serializable {
    String nombre;
    BigDecimal monto;
    List<CalculoImpuestosConcepto> conceptos;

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

    public List<CalculoImpuestosConcepto> getConceptos() {
        return conceptos;
    }

    public void setConceptos(List<CalculoImpuestosConcepto> conceptos) {
        this.conceptos = conceptos;
    }
}
