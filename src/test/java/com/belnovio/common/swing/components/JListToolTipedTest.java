/*
 * Fills a JListToolTiped's own model with two items and reads the tool tip at a point inside the
 * second cell.
 */
package com.belnovio.common.swing.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.Test;

/**
 * The regime lists of the customer and fiscal-data screens: a list built without a model takes
 * items into its own DefaultListModel and shows the item under the mouse as its tool tip.
 */
class JListToolTipedTest {

	@Test
	void takesItemsAndShowsTheOneUnderTheMouse() {
		JListToolTiped regimenes = new JListToolTiped();
		((DefaultListModel) regimenes.getModel()).addElement("601/General de Ley Personas Morales");
		((DefaultListModel) regimenes.getModel()).addElement("626/Régimen Simplificado de Confianza");
		// The list needs a size for its cells to have bounds that a point can be mapped to.
		regimenes.setSize(400, 100);

		Rectangle second = regimenes.getCellBounds(1, 1);
		// The point sits 2 pixels inside the second cell's top-left corner, so it maps to index 1.
		MouseEvent over = new MouseEvent(regimenes, MouseEvent.MOUSE_MOVED, 0, 0, second.x + 2, second.y + 2, 0, false);
		assertEquals("626/Régimen Simplificado de Confianza", regimenes.getToolTipText(over));
	}
}
