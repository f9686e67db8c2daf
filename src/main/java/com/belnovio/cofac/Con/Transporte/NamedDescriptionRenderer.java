/*
 * List cell renderer that shows each value as its name and description joined by a slash.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.util.NamedDescription;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Muestra cada elemento de la lista como nombre/descripción
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class NamedDescriptionRenderer extends DefaultListCellRenderer {
	final CustomsRegimenPanel owner;

	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, final int index,
			final boolean isSelected, final boolean cellHasFocus) {
		// The super call applies the default selection and focus colors before the text is
		// replaced.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		// Every value in the list must be a NamedDescription, or this cast fails.
		NamedDescription namedDescription = (NamedDescription) value;
		// A name "X" with description "Y" is shown as "X/Y".
		setText(namedDescription.getName() + "/" + namedDescription.getDescription());

		return this;
	}
}
