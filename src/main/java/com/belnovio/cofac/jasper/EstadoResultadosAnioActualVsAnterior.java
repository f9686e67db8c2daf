/*
 * Mutable bean for one income-statement line comparing the current year with the previous one:
 * account, name, and amount and percentage for current, previous and their difference.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

public class EstadoResultadosAnioActualVsAnterior implements Serializable {
    /**
     * Fields are package-private, so code in the same package can write them without the setters.
     */
    String cuenta;
    String nombre;
    BigDecimal actual;
    BigDecimal actualPorcentaje;
    BigDecimal anterior;
    BigDecimal anteriorPorcentaje;
    /**
     * diff and diffPorcentaje are stored as given; nothing here derives them from actual and
     * anterior, so any relation between the fields depends on the caller.
     */
    BigDecimal diff;
    BigDecimal diffPorcentaje;

    public String getCuenta() {
        return cuenta;
    }

    public void setCuenta(String cuenta) {
        this.cuenta = cuenta;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public BigDecimal getActual() {
        return actual;
    }

    /**
     * All BigDecimal fields start null; a report reading an unset value gets null, not zero.
     */
    public void setActual(BigDecimal actual) {
        this.actual = actual;
    }

    public BigDecimal getActualPorcentaje() {
        return actualPorcentaje;
    }

    public void setActualPorcentaje(BigDecimal actualPorcentaje) {
        this.actualPorcentaje = actualPorcentaje;
    }

    public BigDecimal getAnterior() {
        return anterior;
    }

    public void setAnterior(BigDecimal anterior) {
        this.anterior = anterior;
    }

    public BigDecimal getAnteriorPorcentaje() {
        return anteriorPorcentaje;
    }

    public void setAnteriorPorcentaje(BigDecimal anteriorPorcentaje) {
        this.anteriorPorcentaje = anteriorPorcentaje;
    }

    public BigDecimal getDiff() {
        return diff;
    }

    public void setDiff(BigDecimal diff) {
        this.diff = diff;
    }

    public BigDecimal getDiffPorcentaje() {
        return diffPorcentaje;
    }

    public void setDiffPorcentaje(BigDecimal diffPorcentaje) {
        this.diffPorcentaje = diffPorcentaje;
    }
}
