/*
 * Holds one virtual movement with cantidad and the BigDecimal amounts entregado, consumido,
 * devuelto and diff, plus flattened producto, almacen and entidad data.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoMovimientoVirtualDto extends AbstractDto {
    int id;
    String almacen;
    int almacenId;
    BigDecimal cantidad;
    BigDecimal consumido;
    BigDecimal costo;
    BigDecimal devuelto;
    /**
     * Stored as set; this class does not compute diff from cantidad or the other amounts.
     */
    BigDecimal diff;
    String entidadAtributos;
    String entidadDescripcion;
    int entidadId;
    BigDecimal entregado;
    Date fecha;
    String observaciones;
    String persona;
    String productoCategoria;
    String productoCodigo;
    String productoDescripcion;
    String productoFamilia;
    int productoId;
    String productoSeccion;
    String productoTipo;
    String productoUnidad;
    int ventaCajaId;
}
