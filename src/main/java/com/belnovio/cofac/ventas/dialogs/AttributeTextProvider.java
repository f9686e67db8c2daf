/*
 * Supplies display text for attribute items by returning each EntidadAtributoDto's description;
 * the Object-based text method casts the item and delegates to textOf.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.EntidadAtributoDto;
import com.belnovio.cofac.ui.TextProvider;

/**
 * Texto de los atributos
 */
class AttributeTextProvider implements TextProvider {

    /**
     * Owner del dialogo
     */
    final ProductEntryDialog owner;

    /**
     * Constructor
     *
     * @param owner ProductEntryDialog
     */
    AttributeTextProvider(ProductEntryDialog owner){
        super();
        this.owner = owner;
    }

    public String textOf(EntidadAtributoDto item) {
        return item.getDescripcion();
    }

    /**
     * @see com.belnovio.cofac.ui.TextProvider#text(java.lang.Object)
     */
    @Override
    public String text(Object item) {
        // An item that is not an EntidadAtributoDto fails here with ClassCastException, and a null
        // item fails in textOf when getDescripcion is called on it.
        return textOf((EntidadAtributoDto)item);
    }
}
