/*
 * Holds one egreso line that carries both a full ProductoDto and flattened producto fields, plus
 * its own codigo, unidad, costo and cantidad.
 */
package com.belnovio.cofac.dto.empresa.inventarios.support;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoMovimientoPartidaEgresoDto extends AbstractDto {
    int id;
    String almacen;
    int almacenId;
    BigDecimal cantidad;
    String codigo;
    String codigoSat;
    BigDecimal costo;
    String descripcion;
    /**
     * Stored as given; no conversion between cantidad and productoCantidad happens in this class.
     */
    BigDecimal factor;
    String observaciones;
    ProductoDto producto;
    Date productoCaducidad;
    BigDecimal productoCantidad;
    String productoCodigo;
    BigDecimal productoCosto;
    String productoDescripcion;
    int productoId;
    boolean productoPerecedero;
    String productoUnidad;
    String unidad;
    String unidadSat;
}
