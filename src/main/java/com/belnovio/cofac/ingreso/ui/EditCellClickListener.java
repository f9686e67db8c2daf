/*
 * A mouse listener that opens the SAT catalog through ItemEditorPanel on every click, whatever the
 * button, click count or position.
 */
package com.belnovio.cofac.ingreso.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class EditCellClickListener extends MouseAdapter {

	final ItemEditorPanel editor;

	EditCellClickListener(ItemEditorPanel editor) {
		this.editor = editor;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		this.editor.openSatCatalog();
	}

}
