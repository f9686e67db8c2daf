/*
 * Holds one attribute group with its nombre, its atributos as a String and a cache String.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GrupoAtributoProductoDto extends AbstractDto {
    int id;
    String atributos;
    String cache;
    String nombre;
}
