package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.ui.TextProvider;

/**
 * Texto para los tipos de servicio en sus combos
 */
class ServiceTypeTextProvider implements TextProvider {

    /**
     * Owner del dialogo
     */
    final OrdenServicioForm owner;

    /**
     * Constructor
     *
     * @param owner OrdenServicioForm
     */
    ServiceTypeTextProvider(OrdenServicioForm owner) {
        super();
        this.owner = owner;
    }

    public String textOf(TipoOrdenServicioDto item) {
        return item.getNombre();
    }

    /**
     * @see com.belnovio.cofac.ui.TextProvider#text(java.lang.Object)
     */
    @Override
    public String text(Object item) {
        // Items must be TipoOrdenServicioDto. Any other type throws ClassCastException, and null
        // fails in textOf.
        return textOf((TipoOrdenServicioDto)item);
    }
}
