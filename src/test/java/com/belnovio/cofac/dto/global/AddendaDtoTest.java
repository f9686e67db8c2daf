/*
 * Checks that a plain JComboBox with its default renderer shows an addenda by its nombre. The
 * default renderer takes its label text from the value's toString.
 */
package com.belnovio.cofac.dto.global;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

/**
 * The addenda combos (Global » Addendas and the invoice's addenda) show each addenda by its name.
 */
class AddendaDtoTest {

	@Test
	void comboShowsTheAddendaName() {
		AddendaDto soriana = new AddendaDto();
		soriana.setId(4);
		soriana.setNombre("Soriana");
		JComboBox<AddendaDto> combo = new JComboBox<>(new AddendaDto[] { soriana });
		// The renderer is asked for the item at index 0, neither selected nor focused. The empty
		// JList only supplies colours and font.
		JLabel shown = (JLabel) combo.getRenderer().getListCellRendererComponent(new JList<>(), soriana, 0, false, false);
		assertEquals("Soriana", shown.getText());
	}
}
