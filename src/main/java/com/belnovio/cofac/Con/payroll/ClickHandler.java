/*
 * Mouse listener that calls its IndemnizacionDialog's showPrimaAntiguedadInfo on every click;
 * other mouse events keep MouseAdapter's empty handlers.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickHandler extends MouseAdapter {
    final IndemnizacionDialog owner;

    ClickHandler(IndemnizacionDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        owner.showPrimaAntiguedadInfo();
    }
}
