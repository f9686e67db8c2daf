/*
 * Holds one almacen with its clave, descripcion and a consignacion flag.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AlmacenProductoDto extends AbstractDto {
    int id;
    String clave;
    boolean consignacion;
    String descripcion;
}
