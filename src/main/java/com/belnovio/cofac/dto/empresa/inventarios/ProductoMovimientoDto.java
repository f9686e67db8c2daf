/*
 * Holds one inventory movement with its producto, almacen and entidad data copied in as flat
 * fields, plus cantidad, costo, fecha and caducidad.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductoMovimientoDto extends AbstractDto {
    int id;
    String almacenClave;
    int almacenId;
    Date caducidad;
    BigDecimal cantidad;
    BigDecimal costo;
    String entidadAtributos;
    String entidadDescripcion;
    int entidadId;
    Date fecha;
    String observaciones;
    int padreId;
    String persona;
    String productoCategoria;
    String productoCodigo;
    String productoDescripcion;
    String productoFamilia;
    int productoId;
    String productoSeccion;
    String productoTipo;
    String productoUnidad;
    String tipo;
    String ubicacion;
    int ventaCajaId;
    /**
     * A primitive boolean, so Lombok names its getter isVirtual.
     */
    boolean virtual;
}
