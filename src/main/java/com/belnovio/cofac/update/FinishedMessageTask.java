/*
 * Runnable that shows a modal information dialog, with no parent window, saying that the process
 * has finished.
 */
package com.belnovio.cofac.update;

import javax.swing.JOptionPane;

class FinishedMessageTask implements Runnable {

    final SchemaUpdater owner;

    FinishedMessageTask(SchemaUpdater owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(null, "Proceso terminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

}
