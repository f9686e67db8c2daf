/*
 * On any action event, tells the AguinaldoDialog to refresh whether its payment date input is
 * enabled; the event is not read.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreCalcToggleListener implements ActionListener {

    final AguinaldoDialog dialog;

    PreCalcToggleListener(AguinaldoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.updatePaymentDateEnabled();
    }
}
