/*
 * Runnable that shows a modal error dialog with no parent window, giving the number of errors the
 * update produced and asking that they be reported.
 */
package com.belnovio.cofac.update;

import javax.swing.JOptionPane;

/*
 * Avisar si hay errores
 */
class ErrorCountTask implements Runnable {

    final SchemaUpdater owner;
    /**
     * Kept as text and put into the message exactly as passed, so the caller chooses how the
     * number is formatted.
     */
    final String errorCount;

    ErrorCountTask(SchemaUpdater owner, String errorCount) {
        this.owner = owner;
        this.errorCount = errorCount;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(null,
                "Ocurrieron " + errorCount + " errores durante la actualizaci\u00f3n, rep\u00f3rtelos inmediatamente a Acme",
                "Error", JOptionPane.ERROR_MESSAGE);
    }

}
