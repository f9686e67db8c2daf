/*
 * Runnable that shows a message dialog, parented to the window of the task's owning panel,
 * reporting that the import finished without errors.
 */
package com.belnovio.cofac.Con.actions3;

import javax.swing.JOptionPane;

class ImportDoneNotifier implements Runnable {
    final FileImportTask owner;

    ImportDoneNotifier(FileImportTask task) {
        owner = task;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(
            owner.owner.getWindow(),
            "Proceso de importaci\u00f3n finalizado sin errores"
            );
    }
}
