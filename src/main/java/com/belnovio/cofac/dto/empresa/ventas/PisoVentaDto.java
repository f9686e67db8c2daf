/*
 * Describes a sales floor with a name, description, image, properties string and disabled flag.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PisoVentaDto extends AbstractDto {
    int id;
    String descripcion;
    boolean deshabilitado;
    int imagenId;
    String imagenNombre;
    String nombre;
    String propiedades;
}
