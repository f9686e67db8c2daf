/*
 * Forwards every action event to updateDatePickerEnabled on the InventoryCostReport given to the
 * constructor.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GraficaCfdiListener implements ActionListener {

    final InventoryCostReport report;

    GraficaCfdiListener(InventoryCostReport report) {
        this.report = report;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.report.updateDatePickerEnabled();
    }

}
