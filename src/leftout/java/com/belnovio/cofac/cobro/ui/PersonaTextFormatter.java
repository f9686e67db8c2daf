/*
 * Implements TextFormatter by rendering a PersonaDto as its nombre; the owning
 * PaymentCaptureDialog2 is stored at construction.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.accountpicker.TextFormatter;

class PersonaTextFormatter implements TextFormatter {

    final PaymentCaptureDialog2 owner;

    PersonaTextFormatter(final PaymentCaptureDialog2 owner) {
        this.owner = owner;
    }

    public String formatNombre(final PersonaDto object) {
        return object.getNombre();
    }

    @Override
    public String text(final Object object) {
        // Every object passed in must be a PersonaDto, or the cast throws a ClassCastException.
        return formatNombre((PersonaDto) object);
    }
}
