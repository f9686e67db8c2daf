package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * DTO de producto en venta para consulta con información de la venta.
 *
 */
public class ProductoVentaConsultaDto extends ProductoVentaDto {
    /**
     * Fecha de pago de la venta.
     */
    Date ventaFechaPago;

    /**
     * Folio de la venta.
     */
    String ventaFolio;

    /**
     * Bandera si la venta es o no remisión.
     */
    boolean ventaRemision;

    /**
     * Status de la venta.
     */
    String ventaStatus;

    /**
     * Cantidad de producto movido.
     */
    BigDecimal movimientoCantidad;

    /**
     * Cantidad virtual.
     */
    BigDecimal virtualCantidad;

    /**
     * @return the ventaFechaPago
     */
    public Date getVentaFechaPago() {
        // These fields describe the sale that owns the line. They are added on top of the
        // ProductoVentaDto data for queries.
        return ventaFechaPago;
    }

    /**
     * @param ventaFechaPago the ventaFechaPago to set
     */
    public void setVentaFechaPago(Date ventaFechaPago) {
        this.ventaFechaPago = ventaFechaPago;
    }

    /**
     * @return the ventaFolio
     */
    public String getVentaFolio() {
        return ventaFolio;
    }

    /**
     * @param ventaFolio the ventaFolio to set
     */
    public void setVentaFolio(String ventaFolio) {
        this.ventaFolio = ventaFolio;
    }

    /**
     * @return the ventaRemision
     */
    public boolean isVentaRemision() {
        // Defaults to false, so a line read without this column looks like a non-remission sale.
        return ventaRemision;
    }

    /**
     * @param ventaRemision the ventaRemision to set
     */
    public void setVentaRemision(boolean ventaRemision) {
        this.ventaRemision = ventaRemision;
    }

    /**
     * @return the ventaStatus
     */
    public String getVentaStatus() {
        // Free text. Nothing here checks it against a fixed set of statuses.
        return ventaStatus;
    }

    /**
     * @param ventaStatus the ventaStatus to set
     */
    public void setVentaStatus(String ventaStatus) {
        this.ventaStatus = ventaStatus;
    }

    /**
     * @return the movimientoCantidad
     */
    public BigDecimal getMovimientoCantidad() {
        // Has no default, so it stays null when the query does not fill it.
        return movimientoCantidad;
    }

    /**
     * @param movimientoCantidad the movimientoCantidad to set
     */
    public void setMovimientoCantidad(BigDecimal movimientoCantidad) {
        this.movimientoCantidad = movimientoCantidad;
    }

    /**
     * @return the virtualCantidad
     */
    public BigDecimal getVirtualCantidad() {
        // This virtual quantity is separate from movimientoCantidad. Each may be null on its own.
        return virtualCantidad;
    }

    /**
     * @param virtualCantidad the virtualCantidad to set
     */
    public void setVirtualCantidad(BigDecimal virtualCantidad) {
        this.virtualCantidad = virtualCantidad;
    }
}
