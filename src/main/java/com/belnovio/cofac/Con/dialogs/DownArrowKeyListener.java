/*
 * When the down arrow key is released, selects the first row of the dialog's table and moves
 * keyboard focus to the table.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DownArrowKeyListener extends KeyAdapter {

	final FilterableTableDialog d;
	
	DownArrowKeyListener(FilterableTableDialog d) {
		this.d = d;
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		if (KeyEvent.VK_DOWN == e.getKeyCode()) {
			d.table.setRowSelectionInterval(0, 0);
			d.table.requestFocus();
		}
	}

}
