/*
 * Calls showIndemnizacionFijaInfo on its IndemnizacionDialog for every mouse click; other mouse
 * events keep MouseAdapter's empty defaults.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickAdapter extends MouseAdapter {

    final IndemnizacionDialog dialog;

    ClickAdapter(IndemnizacionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        this.dialog.showIndemnizacionFijaInfo();
    }
}
