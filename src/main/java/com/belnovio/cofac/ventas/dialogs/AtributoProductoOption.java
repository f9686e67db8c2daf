/*
 * Holds one product attribute's id, name, values string and position, copied from an
 * AtributoProductoDto when constructed, together with the AttributeSelectorDialog that owns it.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;

import javax.swing.JComboBox;

final class AtributoProductoOption {

    int idAtributo;
    String nombre;
    int index;
    String valores;
    /**
     * The constructor does not set combo, so it stays null until something assigns it.
     */
    JComboBox combo;

    AtributoProductoOption(AttributeSelectorDialog owner, AtributoProductoDto dto, int index) {
        this.owner = owner;
        this.idAtributo = dto.getId();
        this.nombre = dto.getNombre();
        this.valores = dto.getValores();
        this.index = index;
    }

    final AttributeSelectorDialog owner;

}
