/*
 * Holds one row of a sales-profit report as a Serializable bean set field by field. Each row pairs
 * an entry date with an exit date and carries the unit cost and sale price next to their extended
 * amounts and the profit. Nothing here computes importeCosto, importeVenta or utilidad from
 * cantidad, costo and venta, so whoever fills the row must keep them consistent.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of the sales profit report: an inventory entry, or the exit (sale) that consumed it, with cost, sale amount and profit.
 */
public class VentaUtilidadDetalle implements Serializable {
    /**
     * Primitive int, so a row without an exit still reads as 0 rather than null.
     */
    int salidaId;
    String producto;
    /**
     * Both dates are java.util.Date values stored by reference, so mutating a passed Date after
     * setting it also changes the row.
     */
    Date entrada;
    Date salida;
    BigDecimal cantidad;
    BigDecimal costo;
    BigDecimal venta;
    BigDecimal importeCosto;
    BigDecimal importeVenta;
    BigDecimal utilidad;

    public int getSalidaId() {
        return salidaId;
    }

    public void setSalidaId(int salidaId) {
        this.salidaId = salidaId;
    }

    public String getProducto() {
        return producto;
    }

    public void setProducto(String producto) {
        this.producto = producto;
    }

    public Date getEntrada() {
        return entrada;
    }

    public void setEntrada(Date entrada) {
        this.entrada = entrada;
    }

    public Date getSalida() {
        return salida;
    }

    public void setSalida(Date salida) {
        this.salida = salida;
    }

    public BigDecimal getCantidad() {
        return cantidad;
    }

    public void setCantidad(BigDecimal cantidad) {
        this.cantidad = cantidad;
    }

    public BigDecimal getCosto() {
        return costo;
    }

    public void setCosto(BigDecimal costo) {
        this.costo = costo;
    }

    public BigDecimal getVenta() {
        return venta;
    }

    public void setVenta(BigDecimal venta) {
        this.venta = venta;
    }

    public BigDecimal getImporteCosto() {
        return importeCosto;
    }

    public void setImporteCosto(BigDecimal importeCosto) {
        this.importeCosto = importeCosto;
    }

    public BigDecimal getImporteVenta() {
        return importeVenta;
    }

    public void setImporteVenta(BigDecimal importeVenta) {
        this.importeVenta = importeVenta;
    }

    public BigDecimal getUtilidad() {
        return utilidad;
    }

    public void setUtilidad(BigDecimal utilidad) {
        this.utilidad = utilidad;
    }
}
