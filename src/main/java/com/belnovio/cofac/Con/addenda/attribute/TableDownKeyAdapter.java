/*
 * When the Down key is released, selects the first row of CompanySelectionDialog's table and moves
 * focus into it. It reaches the dialog's table field directly and relies on the table having at
 * least one row.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TableDownKeyAdapter extends KeyAdapter {
    final CompanySelectionDialog dialog;

    TableDownKeyAdapter(CompanySelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override public void keyReleased(KeyEvent e) {
        if (KeyEvent.VK_DOWN == e.getKeyCode()) {
            dialog.table.setRowSelectionInterval(0, 0);
            dialog.table.requestFocus();
        }
    }
}
