/*
 * Shows a person's name as the text for an object; the owner reference is stored but not read
 * here.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaNameTextProvider implements TextProvider {
	final PaymentCaptureDialog5 owner;

	PersonaNameTextProvider(final PaymentCaptureDialog5 owner) {
		this.owner = owner;
	}

	public String nameOf(final PersonaDto persona) {
		return persona.getNombre();
	}

	@Override
	public String text(final Object obj) {
		// The argument must be a PersonaDto, or the cast throws.
		return nameOf((PersonaDto) obj);
	}
}
