/*
 * Holds two BigDecimal price amounts, sinImpuestos and conImpuestos; they are set together through
 * the two-argument constructor or one at a time through the setters.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import java.math.BigDecimal;

public class ProductoPrecioSupport {
    BigDecimal sinImpuestos;
    BigDecimal conImpuestos;

    /**
     * Leaves both amounts null until a setter is called.
     */
    public ProductoPrecioSupport() {
    }

    /**
     * Stores both values as given, with no check that they are non-null or related to each other.
     */
    public ProductoPrecioSupport(BigDecimal sinImpuestos, BigDecimal conImpuestos) {
        this.sinImpuestos = sinImpuestos;
        this.conImpuestos = conImpuestos;
    }

    /**
     * @return the sinImpuestos
     */
    public BigDecimal getSinImpuestos() {
        return sinImpuestos;
    }

    /**
     * @param sinImpuestos the sinImpuestos to set
     */
    public void setSinImpuestos(BigDecimal sinImpuestos) {
        this.sinImpuestos = sinImpuestos;
    }

    /**
     * @return the conImpuestos
     */
    public BigDecimal getConImpuestos() {
        return conImpuestos;
    }

    /**
     * @param conImpuestos the conImpuestos to set
     */
    public void setConImpuestos(BigDecimal conImpuestos) {
        this.conImpuestos = conImpuestos;
    }
}
