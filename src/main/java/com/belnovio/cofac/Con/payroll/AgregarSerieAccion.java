/*
 * Action listener that asks the given period selection dialog to reload its periods each time it
 * fires.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AgregarSerieAccion implements ActionListener {

    AgregarSerieAccion(final PeriodSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.dialog.loadPeriods();
    }

    final PeriodSelectionDialog dialog;
}
