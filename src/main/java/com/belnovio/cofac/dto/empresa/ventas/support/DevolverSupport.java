package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Datos de un producto a devolver.
 *
 */
public class DevolverSupport extends AbstractDto {

    /**
     * Id del producto en la venta.
     */
    int id;

    /**
     * Cantidad real a devolver.
     */
    BigDecimal real;

    /**
     * Cantidad virtual a devolver.
     */
    BigDecimal virtual;

    /**
     * Fecha de caducidad del producto devuelto.
     */
    LocalDate caducidad;

    /**
     * Leaves real, virtual and caducidad null, and id at zero.
     */
    public DevolverSupport() {
    }

    /**
     * id refers to the product line within the sale, not to the product catalog. The values are
     * stored as given, and null quantities are accepted.
     */
    public DevolverSupport(int id, BigDecimal real, BigDecimal virtual, LocalDate caducidad) {
        this.id = id;
        this.real = real;
        this.virtual = virtual;
        this.caducidad = caducidad;
    }

    /**
     * @return the id
     */
    public int getId() {
        // Zero means the id was never set.
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the real
     */
    public BigDecimal getReal() {
        return real;
    }

    /**
     * @param real the real to set
     */
    public void setReal(BigDecimal real) {
        this.real = real;
    }

    /**
     * @return the virtual
     */
    public BigDecimal getVirtual() {
        return virtual;
    }

    /**
     * @param virtual the virtual to set
     */
    public void setVirtual(BigDecimal virtual) {
        this.virtual = virtual;
    }

    /**
     * @return the caducidad
     */
    public LocalDate getCaducidad() {
        return caducidad;
    }

    /**
     * @param caducidad the caducidad to set
     */
    public void setCaducidad(LocalDate caducidad) {
        this.caducidad = caducidad;
    }
}
