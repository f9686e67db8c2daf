/*
 * Describes a sales table placed on a floor: width, height, x and y position, image, floor id and
 * name, plus a free-form properties string.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MesaVentaDto extends AbstractDto {
    int id;
    int alto;
    int ancho;
    String descripcion;
    boolean deshabilitado;
    int imagenId;
    String imagenNombre;
    String nombre;
    int pisoId;
    String pisoNombre;
    int posicionx;
    int posiciony;
    String propiedades;
}
