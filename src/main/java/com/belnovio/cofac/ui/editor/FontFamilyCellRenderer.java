/*
 * Renders font-family list entries so each name is drawn in its own typeface, keeping the default
 * renderer's colours, style and size, and shows the first entry disabled.
 */
package com.belnovio.cofac.ui.editor;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class FontFamilyCellRenderer extends DefaultListCellRenderer {
	final ContactForm editor;
	FontFamilyCellRenderer( ContactForm editor ) {
		this.editor = editor;
	}
	public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
		Component cellComponent = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
		if( index == 0 ) {
			cellComponent.setEnabled( false ); // heading entry is disabled.
		}
		// The cast is unchecked, so the list model must hold only FontFamilyOption values.
		FontFamilyOption option = ( FontFamilyOption )value;
		// A null family leaves the default renderer's font in place.
		if( option.getFamily() != null ) {
			Font font = cellComponent.getFont();
			cellComponent.setFont( new Font( option.getFamily(), font.getStyle(), font.getSize() ) );
		}
		return cellComponent;
	}
}
