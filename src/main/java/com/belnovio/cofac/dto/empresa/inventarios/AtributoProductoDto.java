/*
 * Holds one product attribute: nombre, its valores packed into one String, and a cache String.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AtributoProductoDto extends AbstractDto {
    int id;
    String cache;
    String nombre;
    String valores;
}
