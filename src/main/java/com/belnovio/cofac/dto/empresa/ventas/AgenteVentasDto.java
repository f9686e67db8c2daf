/*
 * Holds a sales agent with an id, alias, name and a flag marking it disabled.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AgenteVentasDto extends AbstractDto {
    int id;
    String alias;
    boolean deshabilitado;
    String nombre;
}
