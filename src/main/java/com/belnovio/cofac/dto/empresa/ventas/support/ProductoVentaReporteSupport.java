/*
 * Summarizes one sold product for a report, built from a ProductoVentaDto.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoVentaReporteSupport implements Serializable {
    int id;
    String codigo;
    String codigoInterno;
    String descripcion;
    BigDecimal porcentaje;
    boolean regularizar;
    BigDecimal total;

    /**
     * Copies only the product id, codes, description and total. porcentaje stays null and
     * regularizar stays false until set.
     */
    public ProductoVentaReporteSupport(ProductoVentaDto producto) {
        this.id = producto.getProductoId();
        this.codigo = producto.getProductoCodigo();
        this.codigoInterno = producto.getProductoCodigoInterno();
        this.descripcion = producto.getProductoDescripcion();
        this.total = producto.getTotal();
    }
}
