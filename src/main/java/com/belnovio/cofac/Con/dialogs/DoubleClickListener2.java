/*
 * Mouse listener that treats a double click on the employee list as pressing Accept in the owning
 * EmployeeSelectorDialog.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DoubleClickListener2 extends MouseAdapter {

    final EmployeeSelectorDialog dialog;

    DoubleClickListener2(EmployeeSelectorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A single click only changes the selection. Only a click count of exactly 2 triggers
        // acceptance.
        if (e.getClickCount() == 2) {
            dialog.clickAccept();
        }
    }
}
