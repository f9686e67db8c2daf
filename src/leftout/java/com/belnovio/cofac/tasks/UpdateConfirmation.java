/*
 * Shows an OK/Cancel confirmation asking whether to install an update, using the task's updateInfo
 * as the parent, and returns the JOptionPane answer as the task value.
 */
package com.belnovio.cofac.tasks;

import com.belnovio.cofac.accounting2.AsyncValueTask;

import javax.swing.JOptionPane;

class UpdateConfirmation extends AsyncValueTask<Integer> {
    final UpdateTask2 updateTask;

    UpdateConfirmation(UpdateTask2 updateTask) {
        this.updateTask = updateTask;
    }

    public Integer askInstall() {
        return JOptionPane.showConfirmDialog(updateTask.updateInfo, "Existe una actualización de CoFac, ¿Desea Instalarla?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public Integer compute() {
        return askInstall();
    }
}
