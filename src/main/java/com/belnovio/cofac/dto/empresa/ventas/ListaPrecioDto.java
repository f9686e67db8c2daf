/*
 * Holds a named price list with flags for enabled and for forcing capture.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ListaPrecioDto extends AbstractDto {
    int id;
    boolean forzarCaptura;
    boolean habilitada;
    String nombre;
}
