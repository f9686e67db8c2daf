/*
 * On any action event, asks the EmployeeTerminationDialog to recalculate its vacation amounts; the
 * event itself is not inspected.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreCalcButtonListener implements ActionListener {

    final EmployeeTerminationDialog dialog;

    PreCalcButtonListener(EmployeeTerminationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.updateVacationAmounts();
    }
}
