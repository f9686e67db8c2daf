/*
 * Holds one named group over a from/to date range with a running quantity and a running total,
 * both BigDecimal. Callers build it, add or remove amounts through the sum and del methods, then
 * read the results through the getters. Each of those four methods replaces its field with
 * whatever the matching NumericUtils helper returns for the current value and the amount.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class ReporteVentasGrupoDto implements Serializable {

    String nombre;
    String nombreImprimir;
    Date from;
    Date to;
    BigDecimal cantidad;
    BigDecimal total;

    /**
     * Delegates to the full constructor so that cantidad and total start at NumericUtils.ZERO
     * instead of being left null.
     */
    public ReporteVentasGrupoDto(String nombre, String nombreImprimir, Date from, Date to) {
        this(nombre, nombreImprimir, from, to, NumericUtils.ZERO, NumericUtils.ZERO);
    }

    public ReporteVentasGrupoDto(String nombre, String nombreImprimir, Date from, Date to, BigDecimal cantidad, BigDecimal total) {
        this.nombre = nombre;
        this.nombreImprimir = nombreImprimir;
        this.from = from;
        this.to = to;
        this.cantidad = cantidad;
        this.total = total;
    }

    public void sumCantidad(BigDecimal monto) {
        cantidad = NumericUtils.bgAdd(this.cantidad, monto);
    }

    /**
     * Mirrors sumCantidad but goes through NumericUtils.bgDel; delTotal does the same for total.
     */
    public void delCantidad(BigDecimal monto) {
        cantidad = NumericUtils.bgDel(this.cantidad, monto);
    }

    public void sumTotal(BigDecimal monto) {
        total = NumericUtils.bgAdd(this.total, monto);
    }

    public void delTotal(BigDecimal monto) {
        total = NumericUtils.bgDel(this.total, monto);
    }

    public String getNombre() {
        return nombre;
    }

    public String getNombreImprimir() {
        return nombreImprimir;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

    public BigDecimal getCantidad() {
        return cantidad;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
