/*
 * Checks that an editable JComboBox decorated with EditableComboBoxAutoCompletion keeps unlisted
 * text and completes a listed prefix.
 */
package com.belnovio.common.swing.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * The unit, section and family combos of the product form: decorated, then made editable, they
 * complete the typed text with a listed item and keep text that matches none as typed.
 */
class EditableComboBoxAutoCompletionTest {

	@Test
	void completesListedItemsAndKeepsNewText() {
		JComboBox<String> unidad = new JComboBox<>(new String[] { "KILO", "PIEZA" });
		// The decorator is attached before setEditable, in the order the product form uses.
		new EditableComboBoxAutoCompletion(unidad);
		unidad.setEditable(true);
		JTextComponent editor = (JTextComponent) unidad.getEditor().getEditorComponent();

		editor.setText("CAJA");
		assertEquals("CAJA", editor.getText());
		assertEquals("CAJA", unidad.getEditor().getItem());

		// The field is cleared first, so the typed PI is the whole text and matches only PIEZA.
		editor.setText("");
		editor.replaceSelection("PI");
		assertEquals("PIEZA", editor.getText());
	}
}
