/*
 * Tells the user that no update is pending, using the update flow's progress dialog as parent;
 * UpdateInstallRunnable runs it through SwingInvoker.
 */
package com.belnovio.cofac.Con.actions7;

import javax.swing.JOptionPane;

class NoUpdateRunnable implements Runnable {

    final UpdateInstallRunnable owner;

    NoUpdateRunnable(UpdateInstallRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(owner.progress,
                "No existe actualización pendiente",
                "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

}
