/*
 * Renders font-size list entries at the size each one offers, keeping the default renderer's font
 * name and style, and shows the first entry disabled.
 */
package com.belnovio.cofac.ui.editor;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

class FontSizeCellRenderer extends DefaultListCellRenderer {
	final ContactForm editor;
	FontSizeCellRenderer( ContactForm editor ) {
		this.editor = editor;
	}
	public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
		Component cellComponent = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
		if( index == 0 ) {
			cellComponent.setEnabled( false );  // heading entry is disabled.
		}
		// The cast is unchecked, so every list value must be a FontSizeOption.
		FontSizeOption option = ( FontSizeOption )value;
		// -1 marks an option without a size, which keeps the default font; an option of 14 draws
		// its text at 14 points.
		if( option.getSize() != -1 ) {
			Font font = cellComponent.getFont();
			cellComponent.setFont( new Font( font.getName(), font.getStyle(), option.getSize() ) );
		}
		return cellComponent;
	}
}
