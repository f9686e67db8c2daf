/*
 * Runnable that shows a modal warning saying automatic backup is disabled and giving the menu path
 * where it can be enabled.
 */
package com.belnovio.cofac.pdvimport;

import javax.swing.JOptionPane;

class BackupWarningDialog implements Runnable {
    final BackupSetupTask setupTask;
    BackupWarningDialog(BackupSetupTask task) {
        setupTask = task;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(null,
            "No se ha habilitado el respaldo automático, se recomienda hacerlo en Global -> Configuraciones Globales -> Respaldo",
            "Advertencia", JOptionPane.WARNING_MESSAGE);
    }
}
