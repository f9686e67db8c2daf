/*
 * Runnable that sets the submit button of the given CalculoNominaDialog back to enabled.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

class EnableSubmitTask implements Runnable {

    final CalculoNominaDialog dialog;

    EnableSubmitTask(CalculoNominaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.getSubmitButton().setEnabled(true);
    }
}
