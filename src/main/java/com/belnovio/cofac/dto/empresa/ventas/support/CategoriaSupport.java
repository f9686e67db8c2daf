/*
 * Wraps a product category with a Swing icon. toString returns only the name, so Swing components
 * that render entries through toString show the category name.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.cofac.dto.empresa.inventarios.CategoriaProductoDto;
import java.io.Serializable;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CategoriaSupport implements Serializable {
    int id;
    Icon icon;
    String nombre;
    int padreId;

    /**
     * Copies id, parent id and name from the category, so a null categoria throws
     * NullPointerException.
     */
    public CategoriaSupport(CategoriaProductoDto categoria, ImageIcon icon) {
        this.id = categoria.getId();
        this.padreId = categoria.getPadreId();
        this.nombre = categoria.getNombre();
        this.icon = icon;
    }

    /**
     * Builds an entry with no category behind it, so id and padreId stay 0.
     */
    public CategoriaSupport(String nombre, ImageIcon icon) {
        this.nombre = nombre;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
