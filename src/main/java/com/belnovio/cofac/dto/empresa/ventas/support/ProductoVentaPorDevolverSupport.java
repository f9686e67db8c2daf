/*
 * Describes one sold product line that can be returned. It holds product data, price, discount,
 * taxes, totals, the sold amount, and real and virtual quantities with the virtual record id.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoVentaPorDevolverSupport implements Serializable {
    int id;
    BigDecimal descuento;
    String entidadDescripcion;
    int entidadId;
    BigDecimal importe;
    BigDecimal impuestos;
    String impuestosJson;
    int movimientoId;
    BigDecimal precio;
    String productoCodigo;
    String productoDescripcion;
    String productoFamilia;
    int productoId;
    boolean productoInventario;
    boolean productoPerecedero;
    String productoSeccion;
    String productoTipo;
    /**
     * These BigDecimal quantities are never compared or summed here, so any check that a return
     * stays within the sold amount happens outside this class.
     */
    BigDecimal real;
    BigDecimal total;
    BigDecimal vendido;
    BigDecimal virtual;
    int virtualId;
}
