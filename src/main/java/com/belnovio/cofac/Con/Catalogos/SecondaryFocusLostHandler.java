/*
 * Asks PayrollEmployeeDialog to check whether the entered RFC already exists, each time the
 * watched field loses focus.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class SecondaryFocusLostHandler extends FocusAdapter {

    final PayrollEmployeeDialog parent;

    SecondaryFocusLostHandler(
        PayrollEmployeeDialog parent) {
        this.parent = parent;
    }

    @Override
    public void focusLost(FocusEvent e) {
        this.parent.checkRfcExists();
    }
}
