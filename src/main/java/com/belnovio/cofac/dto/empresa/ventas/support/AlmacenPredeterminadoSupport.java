/*
 * Pairs a default warehouse with its branch, each by name and id.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import java.io.Serializable;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AlmacenPredeterminadoSupport implements Serializable {
    String almacen;
    int almacenId;
    String sucursal;
    int sucursalId;
}
