/*
 * Checks that an unformatted date-time field given a null value reports null, in headless mode so
 * no display is needed.
 */
package com.belnovio.cofac.Con.Transporte;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The addenda value dialog (AddendaDialog2) gives each field the value captured so far: a date-time
 * attribute without a format, not captured yet, opens empty.
 */
class FormattedFieldTest {

	@Test
	void dateTimeNotCapturedYetOpensEmpty() {
		// Set before the Swing field is built, so the test runs without a screen.
		System.setProperty("java.awt.headless", "true");
		FormattedField field = new FormattedField("Fecha y Tiempo", null);
		field.setValue(null);
		assertNull(field.getValue());
	}
}
