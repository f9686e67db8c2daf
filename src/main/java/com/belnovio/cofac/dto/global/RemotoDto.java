/*
 * Describes a remote access entry: name, user, clave, permission string and disabled flag.
 */
package com.belnovio.cofac.dto.global;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RemotoDto extends AbstractDto {
    int id;
    String clave;
    boolean deshabilitado;
    String nombre;
    String permiso;
    String usuario;
}
