/*
 * Runnable that shows a modal warning box with no parent window, advising a drive other than C:
 * for backups. BackupSetupTask runs it on the Swing thread and waits.
 */
package com.belnovio.cofac.pdvimport;

import javax.swing.JOptionPane;

class BackupWarningRunnable implements Runnable {
    final BackupSetupTask task;

    BackupWarningRunnable(BackupSetupTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(null, "El respaldo automático fué configurado pero se recomienda hacerlo en una unidad diferente de C:",
            "Advertencia", JOptionPane.WARNING_MESSAGE);
    }
}
