/*
 * Runnable that shows a modal information dialog, with no parent window, telling the user a
 * corrective process must run and not to close it.
 */
package com.belnovio.cofac.update;

import javax.swing.JOptionPane;

class CorrectionWarningTask implements Runnable {

    final SchemaUpdater owner;

    CorrectionWarningTask(SchemaUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(null, "El sistema debe ejecutar un proceso correctivo, por favor no lo cierre", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

}
