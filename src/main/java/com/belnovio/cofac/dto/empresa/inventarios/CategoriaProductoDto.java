/*
 * Holds one category with a parent given by padreId and padreNombre, a posicion, a deshabilitado
 * flag and an optional image.
 */
package com.belnovio.cofac.dto.empresa.inventarios;

import com.belnovio.common.dto.AbstractDto;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CategoriaProductoDto extends AbstractDto {
    int id;
    String descripcion;
    boolean deshabilitado;
    int imagenId;
    String imagenNombre;
    String nombre;
    int padreId;
    String padreNombre;
    int posicion;
    /** Column "Con Imagen" of the category list; read from imagenId. */
    boolean tieneImagen;

    /**
     * Only a positive imagenId counts, so 0, the int default, means no image.
     */
    public boolean isTieneImagen() {
        return imagenId > 0;
    }
}
