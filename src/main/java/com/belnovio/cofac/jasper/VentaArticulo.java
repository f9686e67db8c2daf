/*
 * Holds one article row for sales and inventory reports as a Serializable bean with two
 * constructors. The eight-argument one fills the quantity and price columns, and the six-argument
 * one fills utilidad instead. Fields a constructor does not take stay null, so a report must
 * tolerate nulls in whichever columns the chosen constructor skips.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One article row of the sales and inventory reports. Label rows (e.g. "Subtotal") carry only the
 * description and the amount.
 */
public class VentaArticulo implements Serializable {
    /**
     * A boxed Integer, so it can be null, which a row with no product needs.
     */
    Integer productoId;
    BigDecimal costo;
    BigDecimal cantidad;
    String unidad;
    String codigo;
    String descripcion;
    BigDecimal precio;
    BigDecimal importe;
    BigDecimal utilidad;

    public VentaArticulo(Integer productoId, BigDecimal costo, BigDecimal cantidad, String unidad, String codigo,
            String descripcion, BigDecimal precio, BigDecimal importe) {
        this.productoId = productoId;
        this.costo = costo;
        this.cantidad = cantidad;
        this.unidad = unidad;
        this.codigo = codigo;
        this.descripcion = descripcion;
        this.precio = precio;
        this.importe = importe;
    }

    /**
     * A profit row: the purchase cost, the sale amount and their difference.
     */
    public VentaArticulo(Integer productoId, BigDecimal costo, String codigo, String descripcion, BigDecimal importe,
            BigDecimal utilidad) {
        // cantidad, unidad and precio stay null here, so in a profit row only costo, importe and
        // utilidad carry amounts. utilidad is taken as passed, not computed from importe minus
        // costo.
        this.productoId = productoId;
        this.costo = costo;
        this.codigo = codigo;
        this.descripcion = descripcion;
        this.importe = importe;
        this.utilidad = utilidad;
    }

    public Integer getProductoId() {
        return productoId;
    }

    public BigDecimal getCosto() {
        return costo;
    }

    public BigDecimal getCantidad() {
        return cantidad;
    }

    public String getUnidad() {
        return unidad;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public BigDecimal getPrecio() {
        return precio;
    }

    public BigDecimal getImporte() {
        return importe;
    }

    public BigDecimal getUtilidad() {
        return utilidad;
    }
}
