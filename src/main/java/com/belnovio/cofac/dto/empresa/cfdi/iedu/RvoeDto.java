/*
 * Catalogue entry with a clave, a descripcion and a deshabilitado flag that starts false.
 */
package com.belnovio.cofac.dto.empresa.cfdi.iedu;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RvoeDto extends AbstractDto {
    int id;
    String clave;
    String descripcion;
    boolean deshabilitado;
}
